/*
 * Renders the app's settings screen as one scrolling column of section cards and keeps it in step
 * with the view model. It reads the settings and data flows from the view model and writes every
 * change back through vm.updateSettings with a copy of the current settings. Three local flags
 * drive two confirmation dialogs: a settings reset that calls the view model directly, and a full
 * reset that wipes the app and then restarts it, locking its dialog while that runs.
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
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.DeleteForever
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Palette
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Sync
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch
import tech.melnorel.prime.core.Telemetry
import tech.melnorel.prime.data.model.ThemeMode
import tech.melnorel.prime.ui.PrimeViewModel
import tech.melnorel.prime.ui.components.NavRow
import tech.melnorel.prime.ui.components.RowDivider
import tech.melnorel.prime.ui.components.SectionCard
import tech.melnorel.prime.ui.components.SelectRow
import tech.melnorel.prime.ui.components.SwitchRow
import tech.melnorel.prime.ui.components.rememberIsTv
import tech.melnorel.prime.util.AppReset

@Composable
fun SettingsScreen(
    vm: PrimeViewModel,
    onOpenAdvanced: () -> Unit,
    onOpenAbout: () -> Unit,
) {
    // Both values recompose the screen whenever their flows emit, and collection pauses while the
    // lifecycle is below STARTED.
    val settings by vm.settings.collectAsStateWithLifecycle()
    val data by vm.data.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val isTv = rememberIsTv()
    // These flags use remember rather than rememberSaveable, so an open dialog closes again if the
    // activity is recreated.
    var showReset by remember { mutableStateOf(false) }
    var showFullReset by remember { mutableStateOf(false) }
    // Set true once the full wipe starts and never set back here; it disables both dialog buttons
    // and outside dismissal until the restart replaces the screen.
    var resetting by remember { mutableStateOf(false) }

    // Padding comes after verticalScroll, so the scroll container spans the full width and only
    // the content is inset by 20 dp.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        Spacer(Modifier.height(14.dp))
        Text("Настройки", style = MaterialTheme.typography.headlineSmall)

        SectionCard(title = "Приложение") {
            // Theme labels make a round trip: picking "Тёмная" stores ThemeMode.DARK, and the next
            // recomposition maps DARK back to "Тёмная" as the selection; any label not matched on
            // the way in falls back to SYSTEM.
            SelectRow(
                title = "Тема",
                options = listOf("Системная", "Светлая", "Тёмная"),
                selected = when (settings.theme) {
                    // As a when expression over the enum, this must stay exhaustive, so adding a
                    // ThemeMode constant fails to compile until it gets a label here.
                    ThemeMode.SYSTEM -> "Системная"; ThemeMode.LIGHT -> "Светлая"; ThemeMode.DARK -> "Тёмная"
                },
                icon = Icons.Outlined.Palette,
                onSelected = { sel ->
                    vm.updateSettings { it.copy(theme = when (sel) {
                        "Светлая" -> ThemeMode.LIGHT; "Тёмная" -> ThemeMode.DARK; else -> ThemeMode.SYSTEM
                    }) }
                },
            )
            RowDivider()
            SwitchRow(
                title = "Подключаться при загрузке",
                subtitle = "Запускать туннель после перезагрузки устройства",
                checked = settings.startOnBoot,
                onCheckedChange = { v -> vm.updateSettings { it.copy(startOnBoot = v) } },
            )
        }

        SectionCard(title = "Подписка") {
            // The subtitle counts profiles in the current data snapshot, so it changes when a
            // refresh emits a new profile list.
            NavRow(
                title = "Обновить сейчас",
                subtitle = "${data.profiles.size} локаций",
                icon = Icons.Outlined.Sync,
                onClick = { vm.refreshAllSubscriptions() },
            )
        }

        SectionCard(title = "Дополнительно") {
            NavRow(title = "Продвинутые настройки", subtitle = "Туннель, маршрутизация, DNS, транспорт",
                icon = Icons.Outlined.Tune, onClick = onOpenAdvanced)
            RowDivider()
            NavRow(title = "О приложении", subtitle = "Версия, сервис, поддержка",
                icon = Icons.Outlined.Info, onClick = onOpenAbout)
        }

        SectionCard(title = "Приватность") {
            // The switch both persists the choice and applies it to Telemetry at once, so the new
            // state takes effect without waiting for the saved settings to be read back.
            SwitchRow(
                title = "Отправка диагностики",
                subtitle = "Анонимная статистика и отчёты о сбоях",
                checked = settings.telemetryEnabled,
                onCheckedChange = { v ->
                    vm.updateSettings { it.copy(telemetryEnabled = v) }
                    Telemetry.setEnabled(v)
                },
            )
        }

        SectionCard(title = "Диагностика") {
            // This row only triggers vm.previewConfig; nothing is shown on screen apart from what
            // that call writes out.
            NavRow("Показать конфигурацию", subtitle = "Вывести сгенерированный Xray JSON в журнал",
                icon = Icons.Outlined.Info, onClick = { vm.previewConfig() })
            RowDivider()
            NavRow("Сбросить настройки", subtitle = "Локации и подписка сохранятся", icon = Icons.Outlined.Refresh,
                onClick = { showReset = true })
            RowDivider()
            // The version text is a fixed string literal and is not read from build information.
            NavRow("Версия", subtitle = "Prime 1.0.0-debug · libv2ray 26.11.9 / Xray-core 26.11.9", icon = Icons.Outlined.Check)
        }

        SectionCard(title = "Сброс") {
            NavRow(
                title = "Полный сброс",
                subtitle = "Сбросить приложение: удалить подписку, локации и настройки",
                icon = Icons.Outlined.DeleteForever,
                onClick = { showFullReset = true },
            )
        }
        Spacer(Modifier.height(24.dp))
    }

    // Confirming calls vm.resetSettings before closing the dialog; dismissing or cancelling only
    // clears the flag.
    if (showReset) {
        AlertDialog(
            onDismissRequest = { showReset = false },
            confirmButton = { TextButton(onClick = { vm.resetSettings(); showReset = false }) { Text("Сбросить") } },
            dismissButton = { TextButton(onClick = { showReset = false }) { Text("Отмена") } },
            title = { Text("Сбросить настройки?") },
            text = { Text("Все настройки подключения вернутся к значениям по умолчанию. Ваши локации и подписка сохранятся.") },
        )
    }

    if (showFullReset) {
        // Focus the destructive action on Android TV so the wipe is reachable
        // without touch (and never on a touch device).
        val confirmFocus = remember { FocusRequester() }
        // Runs once each time the dialog enters composition. The request is retried over three
        // frames because the button may not yet carry its focus requester, and requestFocus on an
        // unattached requester throws, which runCatching absorbs.
        LaunchedEffect(Unit) {
            if (isTv) {
                repeat(3) {
                    withFrameNanos { }
                    runCatching { confirmFocus.requestFocus() }
                }
            }
        }
        // While resetting is true, back presses and outside taps are ignored so the dialog cannot
        // close in the middle of a wipe.
        AlertDialog(
            onDismissRequest = { if (!resetting) showFullReset = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        resetting = true
                        scope.launch {
                            // The coroutine comes from rememberCoroutineScope, so it is cancelled
                            // if this screen leaves composition; restart runs only after wipe
                            // returns without throwing.
                            AppReset.wipe(context)
                            AppReset.restart(context)
                        }
                    },
                    enabled = !resetting,
                    modifier = if (isTv) Modifier.focusRequester(confirmFocus) else Modifier,
                ) { Text(if (resetting) "Сброс…" else "Сбросить", color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = {
                TextButton(onClick = { showFullReset = false }, enabled = !resetting) { Text("Отмена") }
            },
            title = { Text("Полностью сбросить приложение?") },
            text = { Text("Будут удалены подписка, все локации и настройки. Приложение перезапустится. Это действие нельзя отменить.") },
        )
    }
}
