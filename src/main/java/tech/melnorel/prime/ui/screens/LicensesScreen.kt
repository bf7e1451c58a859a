/*
 * Shows the bundled open-source components and the full texts of their licenses from two fixed
 * lists. Components render as static three-line entries; licenses go through LicenseText, which
 * expands on tap and reads its raw resource only while expanded. Both cards put a RowDivider
 * before every entry except the first.
 */
package tech.melnorel.prime.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import tech.melnorel.prime.R
import tech.melnorel.prime.ui.components.RowDivider
import tech.melnorel.prime.ui.components.SectionCard

/** A bundled open-source dependency: display name, its license, and its copyright line. */
private data class OssComponent(val name: String, val license: String, val copyright: String)

/** A bundled open-source license: its screen title and the raw-resource id of its text. */
private data class OssLicense(val title: String, val rawRes: Int)

/**
 * Shown in list order; each license field is display text only and is not looked up in licenses.
 */
private val components = listOf(
    OssComponent("Xray-core", "Mozilla Public License 2.0", "Copyright (c) XTLS / Project X"),
    OssComponent("Go runtime, gomobile", "BSD 3-Clause", "Copyright (c) 2009 The Go Authors"),
    OssComponent("AndroidX, Jetpack Compose, CameraX", "Apache License 2.0", "Copyright (c) The Android Open Source Project"),
    OssComponent("Kotlin, kotlinx.coroutines, kotlinx.serialization", "Apache License 2.0", "Copyright (c) JetBrains s.r.o."),
    OssComponent("OkHttp, Okio", "Apache License 2.0", "Copyright (c) Square, Inc."),
    OssComponent("ZXing", "Apache License 2.0", "Copyright (c) ZXing authors"),
)

/**
 * Each rawRes points at a text file under res/raw that LicenseText reads.
 */
private val licenses = listOf(
    OssLicense("Apache License 2.0", R.raw.license_apache_2_0),
    OssLicense("BSD 3-Clause", R.raw.license_bsd_3_clause),
    OssLicense("Mozilla Public License 2.0", R.raw.license_mpl_2_0),
)

/** Компоненты открытого ПО с их лицензиями; текст лицензии раскрывается по нажатию. */
@Composable
fun LicensesScreen() {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        Spacer(Modifier.height(14.dp))
        SectionCard(title = "Компоненты") {
            components.forEachIndexed { i, c ->
                if (i > 0) RowDivider()
                Column(Modifier.fillMaxWidth().padding(16.dp)) {
                    Text(c.name, style = MaterialTheme.typography.titleSmall)
                    Text(c.license, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.primary)
                    Text(c.copyright, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
        SectionCard(title = "Тексты лицензий") {
            licenses.forEachIndexed { i, license ->
                if (i > 0) RowDivider()
                LicenseText(license)
            }
        }
        Spacer(Modifier.height(20.dp))
    }
}

/**
 * One collapsible license row; when closed it shows only the title.
 */
@Composable
private fun LicenseText(license: OssLicense) {
    val context = LocalContext.current
    // Saved across configuration changes and keyed on the resource id, so each license keeps its
    // own open flag.
    var open by rememberSaveable(license.rawRes) { mutableStateOf(false) }
    // The click sits on the whole column, so tapping the open text collapses it again.
    Column(Modifier.fillMaxWidth().clickable { open = !open }.padding(16.dp)) {
        Text(license.title, style = MaterialTheme.typography.titleSmall)
        if (open) {
            // Read only once opened, and kept while this row stays on screen.
            val text = remember(license.rawRes) {
                // use closes the reader after readText, even when reading throws; the read runs on
                // the main thread during composition.
                context.resources.openRawResource(license.rawRes).bufferedReader().use { it.readText() }
            }
            // trim drops blank lines at the start and end of the file; monospace keeps the text's
            // own column alignment.
            Text(
                text.trim(),
                modifier = Modifier.padding(top = 10.dp),
                style = MaterialTheme.typography.bodySmall,
                fontFamily = FontFamily.Monospace,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
