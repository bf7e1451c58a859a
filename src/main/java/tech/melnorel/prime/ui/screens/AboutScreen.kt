/*
 * Lays out the About screen as one scrolling, centred column with even spacing: logo, name and
 * tagline, a version card, and a card whose single row opens the licenses through onOpenLicenses.
 * The core version is a StateFlow collected with the lifecycle, so its row updates once the core
 * reports a value.
 */
package tech.melnorel.prime.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Memory
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import tech.melnorel.prime.Brand
import tech.melnorel.prime.BuildConfig
import tech.melnorel.prime.core.XrayCore
import tech.melnorel.prime.ui.components.NavRow
import tech.melnorel.prime.ui.components.PrimeLogo
import tech.melnorel.prime.ui.components.RowDivider
import tech.melnorel.prime.ui.components.SectionCard

/** Название, версии приложения и ядра, переход к лицензиям открытого ПО. */
@Composable
fun AboutScreen(onOpenLicenses: () -> Unit) {
    // The core reports its version once it is initialised; until then the bundled one is shown.
    val core by XrayCore.version.collectAsStateWithLifecycle()
    // Scroll comes before the side padding, so swipes in the margins also scroll the column.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(14.dp))
        PrimeLogo(markSize = 44.dp, fontSize = 26.sp)
        Text(Brand.SERVICE_NAME, style = MaterialTheme.typography.titleMedium)
        Text(Brand.TAGLINE, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        SectionCard(title = "Версия") {
            // No onClick, so NavRow draws these version rows as plain text with no focus ring or
            // arrow.
            NavRow(title = Brand.APP_NAME, subtitle = BuildConfig.VERSION_NAME, icon = Icons.Outlined.Info)
            RowDivider()
            // A blank string, not null, is what selects the build-time version.
            NavRow(title = "Ядро", subtitle = core.ifBlank { BuildConfig.CORE_LIB_VERSION }, icon = Icons.Outlined.Memory)
        }
        SectionCard(title = "Открытое ПО") {
            // The only tappable row on this screen.
            NavRow(
                title = "Лицензии открытого ПО",
                subtitle = "Компоненты и тексты лицензий",
                icon = Icons.Outlined.Description,
                onClick = onOpenLicenses,
            )
        }
        Spacer(Modifier.height(20.dp))
    }
}
