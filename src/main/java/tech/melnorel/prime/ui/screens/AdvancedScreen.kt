/*
 * Renders a scrolling settings screen that reads the settings flow from PrimeViewModel and writes
 * every change back through vm.updateSettings as a copy of the current settings object. Each row
 * converts a stored value (an enum, number, string or byte count) into a display label, then
 * converts the chosen label back into a stored value on change. Most changes pass restartTunnel =
 * true, while the smart-connect and subscription rows call updateSettings without it. Three
 * remembered flags open the DNS input dialog, the app picker and the confirmation before disabling
 * certificate bypass; each closes again by clearing its own flag.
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
import androidx.compose.material.icons.outlined.Apps
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Block
import androidx.compose.material.icons.outlined.Bolt
import androidx.compose.material.icons.outlined.Dns
import androidx.compose.material.icons.outlined.Lan
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.Layers
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Router
import androidx.compose.material.icons.outlined.Security
import androidx.compose.material.icons.outlined.Speed
import androidx.compose.material.icons.outlined.Sync
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import tech.melnorel.prime.data.model.BalancerMode
import tech.melnorel.prime.data.model.CoreMode
import tech.melnorel.prime.data.model.RoutingMode
import tech.melnorel.prime.ui.PrimeViewModel
import tech.melnorel.prime.ui.components.AppPickerDialog
import tech.melnorel.prime.ui.components.NavRow
import tech.melnorel.prime.ui.components.RowDivider
import tech.melnorel.prime.ui.components.SectionCard
import tech.melnorel.prime.ui.components.SelectRow
import tech.melnorel.prime.ui.components.SwitchRow
import tech.melnorel.prime.ui.components.TextInputDialog

/** Labels displayed in the log level picker, keyed by the stored level value. */
private val LOG_LEVEL_LABELS = mapOf(
    "none" to "Выкл",
    "error" to "Ошибки",
    "warning" to "Предупреждения",
    "info" to "Информация",
    "debug" to "Отладка",
)

/**
 * Lays out the section cards in a vertical scroll, then composes the dialogs after the Column, so
 * they are not part of the scrolling content. Every row handler is a lambda that receives the
 * current settings as st or it and returns a copy with one field changed.
 */
@Composable
fun AdvancedScreen(vm: PrimeViewModel) {
    // The delegated state yields the latest settings on each recomposition, so every row's
    // selected value and every conditional section below follow the stored settings rather than
    // local copies.
    val s by vm.settings.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // Null means no DNS dialog is open. "remote" edits dnsRemote, and the dialog code treats any
    // other value as the direct DNS field.
    var dnsDialog by remember { mutableStateOf<String?>(null) }
    var showAppPicker by remember { mutableStateOf(false) }
    var confirmInsecureOff by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        Spacer(Modifier.height(4.dp))

        SectionCard(title = "Туннель") {
            // Only CoreMode.VPN shows the VPN label, and every other mode shows as the local
            // proxy. On change, any label starting with "VPN" maps to VPN and anything else maps
            // to PROXY.
            SelectRow(
                title = "Режим туннеля",
                options = listOf("VPN (TUN)", "Локальный прокси"),
                selected = if (s.coreMode == CoreMode.VPN) "VPN (TUN)" else "Локальный прокси",
                note = "VPN создаёт TUN-интерфейс, локальный прокси - только порты",
                icon = Icons.Outlined.Router,
            ) { new -> vm.updateSettings(restartTunnel = true) { it.copy(coreMode = if (new.startsWith("VPN")) CoreMode.VPN else CoreMode.PROXY) } }
            RowDivider()
            // The choice is parsed back to an Int, and a label that does not parse falls back to
            // 1500.
            SelectRow(
                title = "MTU интерфейса",
                options = listOf("1280", "1400", "1500", "9000"),
                selected = s.mtu.toString(),
                icon = Icons.Outlined.Speed,
            ) { vm.updateSettings(restartTunnel = true) { st -> st.copy(mtu = it.toIntOrNull() ?: 1500) } }
            RowDivider()
            SwitchRow(
                "IPv6",
                "Добавить IPv6-адрес и маршрут в туннель",
                checked = s.ipv6,
            ) { vm.updateSettings(restartTunnel = true) { st -> st.copy(ipv6 = it) } }
            RowDivider()
            SwitchRow(
                "Анализ трафика (sniffing)",
                "Определять домен из TLS/HTTP/QUIC",
                checked = s.sniffing,
            ) { vm.updateSettings(restartTunnel = true) { st -> st.copy(sniffing = it) } }
            RowDivider()
            // Stored levels come from s.logLevels and are shown through LOG_LEVEL_LABELS. A level
            // with no entry in the map, for example "trace", is displayed as its raw string.
            SelectRow(
                title = "Уровень логов",
                options = s.logLevels.map { LOG_LEVEL_LABELS[it] ?: it },
                selected = LOG_LEVEL_LABELS[s.logLevel] ?: s.logLevel,
                icon = Icons.Outlined.Layers,
            ) { label ->
                val value = LOG_LEVEL_LABELS.entries.find { e -> e.value == label }?.key ?: label
                // The value comes from a reverse lookup by label, so "Отладка" is stored as
                // "debug". A label with no matching entry is a raw level and is stored unchanged.
                vm.updateSettings(restartTunnel = true) { st -> st.copy(logLevel = value) }
            }
        }

        SectionCard(title = "Маршрутизация") {
            // The when over routingMode lists all three enum cases to build the label. The reverse
            // mapping sends any unmatched label to RULES.
            SelectRow(
                title = "Режим",
                options = listOf("Глобальный", "Правила", "Только напрямую"),
                selected = when (s.routingMode) {
                    RoutingMode.GLOBAL -> "Глобальный"
                    RoutingMode.RULES -> "Правила"
                    RoutingMode.DIRECT -> "Только напрямую"
                },
                icon = Icons.Outlined.Tune,
            ) { new ->
                vm.updateSettings(restartTunnel = true) {
                    it.copy(
                        routingMode = when (new) {
                            "Глобальный" -> RoutingMode.GLOBAL
                            "Только напрямую" -> RoutingMode.DIRECT
                            else -> RoutingMode.RULES
                        }
                    )
                }
            }
            RowDivider()
            // Each of these switches copies exactly one boolean field and restarts the tunnel. The
            // icon and subtitle are display-only.
            SwitchRow("Обход локальной сети", "Локальные адреса идут напрямую", checked = s.bypassLan, icon = Icons.Outlined.Lan) { vm.updateSettings(restartTunnel = true) { st -> st.copy(bypassLan = it) } }
            RowDivider()
            SwitchRow("Обход RU", "geoip:ru и домены .ru идут напрямую", checked = s.bypassRu, icon = Icons.Outlined.Language) { vm.updateSettings(restartTunnel = true) { st -> st.copy(bypassRu = it) } }
            RowDivider()
            SwitchRow("Блокировка рекламы", "Отбрасывать geosite:category-ads-all", checked = s.blockAds, icon = Icons.Outlined.Block) { vm.updateSettings(restartTunnel = true) { st -> st.copy(blockAds = it) } }
            RowDivider()
            SwitchRow("Блокировка QUIC", "Принудительно TCP для порта 443", checked = s.blockQuic, icon = Icons.Outlined.Security) { vm.updateSettings(restartTunnel = true) { st -> st.copy(blockQuic = it) } }
        }

        SectionCard(title = "Умное подключение") {
            // Unlike the tunnel sections, the smart-connect rows call updateSettings without the
            // restartTunnel argument.
            SwitchRow(
                title = "Умное подключение",
                subtitle = "Главная кнопка сначала подбирает лучший сервер",
                icon = Icons.Outlined.AutoAwesome,
                checked = s.smartConnect,
            ) { vm.updateSettings { st -> st.copy(smartConnect = it) } }
            RowDivider()
            // A count that does not parse is stored as 5.
            SelectRow(
                "Сколько проверять",
                options = listOf("3", "5", "8"),
                selected = s.smartConnectCandidates.toString(),
                note = "Столько самых быстрых локаций проходят тест скорости",
            ) { vm.updateSettings { st -> st.copy(smartConnectCandidates = it.toIntOrNull() ?: 5) } }
            RowDivider()
            // The stored byte count is bucketed for display. At or below 6_000_000 it shows "5
            // МБ", at or above 20_000_000 it shows "25 МБ", and anything between, for example
            // 8_000_000, shows "10 МБ".
            val speedChoices = listOf("5 МБ", "10 МБ", "25 МБ")
            val speedNow = when {
                s.speedTestBytes <= 6_000_000L -> "5 МБ"
                s.speedTestBytes >= 20_000_000L -> "25 МБ"
                else -> "10 МБ"
            }
            SelectRow(
                "Объём теста скорости",
                options = speedChoices,
                selected = speedNow,
            ) { new ->
                val bytes = when (new) { "5 МБ" -> 5_000_000L; "25 МБ" -> 25_000_000L; else -> 10_000_000L }
                // The byte count and the download URL are written together, so the URL's bytes
                // parameter always matches speedTestBytes. For example, picking "25 МБ" stores
                // 25_000_000 and a URL ending in bytes=25000000.
                vm.updateSettings { st -> st.copy(speedTestBytes = bytes, speedTestUrl = "https://speed.cloudflare.com/__down?bytes=$bytes") }
            }
        }

        SectionCard(title = "Балансировщик") {
            // The label is built from an exhaustive when over BalancerMode. Any label not matched
            // on change, including "Выкл", becomes OFF.
            SelectRow(
                title = "Режим",
                options = listOf("Выкл", "По кругу (round-robin)", "По задержке (least-ping)", "Случайный (random)"),
                selected = when (s.balancerMode) {
                    BalancerMode.ROUND_ROBIN -> "По кругу (round-robin)"
                    BalancerMode.LEAST_PING -> "По задержке (least-ping)"
                    BalancerMode.RANDOM -> "Случайный (random)"
                    BalancerMode.OFF -> "Выкл"
                },
                icon = Icons.Outlined.Sync,
            ) { new ->
                val mode = when (new) {
                    "По кругу (round-robin)" -> BalancerMode.ROUND_ROBIN
                    "По задержке (least-ping)" -> BalancerMode.LEAST_PING
                    "Случайный (random)" -> BalancerMode.RANDOM
                    else -> BalancerMode.OFF
                }
                vm.updateSettings(restartTunnel = true) { st -> st.copy(balancerMode = mode) }
            }
            // The pool and interval rows exist only while a balancer mode is active. Their stored
            // values are kept while the balancer is off.
            if (s.balancerMode != BalancerMode.OFF) {
                RowDivider()
                // A node count that does not parse is stored as 12.
                SelectRow(
                    "Узлов в пуле",
                    options = listOf("6", "12", "24", "48"),
                    selected = s.balancerMaxNodes.toString(),
                    note = "Самые быстрые по задержке локации",
                ) { vm.updateSettings(restartTunnel = true) { st -> st.copy(balancerMaxNodes = it.toIntOrNull() ?: 12) } }
                RowDivider()
                val intervalChoices = listOf("15 с", "30 с", "60 с", "120 с")
                // The stored seconds are bucketed for display. For example, 40 shows "30 с", 90
                // shows "60 с", and 100 shows "120 с".
                val intervalNow = when {
                    s.observatoryIntervalSeconds <= 20 -> "15 с"
                    s.observatoryIntervalSeconds <= 45 -> "30 с"
                    s.observatoryIntervalSeconds <= 90 -> "60 с"
                    else -> "120 с"
                }
                // The handler takes the number before the first space, so "60 с" is stored as 60.
                // If that text does not parse, 30 is stored.
                SelectRow(
                    "Интервал проверки",
                    options = intervalChoices,
                    selected = intervalNow,
                    note = "Как часто ядро перемеряет задержку узлов",
                ) { new ->
                    val sec = new.substringBefore(' ').toIntOrNull() ?: 30
                    vm.updateSettings(restartTunnel = true) { st -> st.copy(observatoryIntervalSeconds = sec) }
                }
            }
        }

        SectionCard(title = "DNS") {
            // Both rows only set the dialog target. The value is edited in the TextInputDialog
            // composed after the column.
            NavRow(title = "Удалённый DNS", value = s.dnsRemote, icon = Icons.Outlined.Dns, onClick = { dnsDialog = "remote" })
            RowDivider()
            NavRow(title = "Локальный DNS", value = s.dnsDirect, icon = Icons.Outlined.Dns, onClick = { dnsDialog = "direct" })
        }

        SectionCard(title = "Транспорт") {
            // The nested copy changes only enabled, so the fragment packets and length chosen
            // earlier are kept while fragmentation is off.
            SwitchRow("Фрагментация TLS", checked = s.fragment.enabled, icon = Icons.Outlined.Bolt) { vm.updateSettings(restartTunnel = true) { st -> st.copy(fragment = st.fragment.copy(enabled = it)) } }
            // The packet-set and fragment-size rows are shown only while fragmentation is enabled.
            // Their strings are stored exactly as the option labels.
            if (s.fragment.enabled) {
                RowDivider()
                SelectRow("Набор пакетов", options = listOf("tlshello", "1-3", "1-5"), selected = s.fragment.packets) { vm.updateSettings(restartTunnel = true) { st -> st.copy(fragment = st.fragment.copy(packets = it)) } }
                RowDivider()
                SelectRow("Размер фрагмента", options = listOf("50-100", "100-200", "150-250"), selected = s.fragment.length) { vm.updateSettings(restartTunnel = true) { st -> st.copy(fragment = st.fragment.copy(length = it)) } }
            }
            RowDivider()
            // As with fragment, only mux.enabled changes here. The concurrency row below appears
            // only while MUX is on.
            SwitchRow("MUX", "Мультиплексировать соединения в одно", checked = s.mux.enabled, icon = Icons.Outlined.Sync) { vm.updateSettings(restartTunnel = true) { st -> st.copy(mux = st.mux.copy(enabled = it)) } }
            if (s.mux.enabled) {
                RowDivider()
                // A stream count that does not parse is stored as 8.
                SelectRow("Потоков", options = listOf("4", "8", "16", "32"), selected = s.mux.concurrency.toString()) { vm.updateSettings(restartTunnel = true) { st -> st.copy(mux = st.mux.copy(concurrency = it.toIntOrNull() ?: 8)) } }
            }
        }

        SectionCard(title = "Локальный прокси") {
            // Each port is parsed from its label, falling back to 10808 for SOCKS and 10809 for
            // HTTP.
            SelectRow("Порт SOCKS", options = listOf("1080", "10808", "10809", "7890"), selected = s.socksPort.toString()) { vm.updateSettings(restartTunnel = true) { st -> st.copy(socksPort = it.toIntOrNull() ?: 10808) } }
            RowDivider()
            SelectRow("Порт HTTP", options = listOf("10809", "10810", "8080", "7891"), selected = s.httpPort.toString()) { vm.updateSettings(restartTunnel = true) { st -> st.copy(httpPort = it.toIntOrNull() ?: 10809) } }
            RowDivider()
            SwitchRow("Доступ из локальной сети", "Слушать 0.0.0.0 вместо 127.0.0.1", checked = s.lanAccess, icon = Icons.Outlined.Lan) { vm.updateSettings(restartTunnel = true) { st -> st.copy(lanAccess = it) } }
        }

        SectionCard(title = "Подписка") {
            // Stored hours map to fixed labels, and any value other than 0, 1, 3, 6 or 12 displays
            // as "24 часа", for example 2. This row does not pass restartTunnel.
            SelectRow(
                title = "Автообновление",
                options = listOf("Выкл", "1 час", "3 часа", "6 часов", "12 часов", "24 часа"),
                selected = when (s.subscriptionAutoUpdateHours) {
                    0 -> "Выкл"
                    1 -> "1 час"
                    3 -> "3 часа"
                    6 -> "6 часов"
                    12 -> "12 часов"
                    else -> "24 часа"
                },
                note = "Как часто подписка обновляется в фоне",
                icon = Icons.Outlined.Refresh,
            ) { new ->
                val h = when (new) {
                    "Выкл" -> 0
                    "1 час" -> 1
                    "3 часа" -> 3
                    "6 часов" -> 6
                    "12 часов" -> 12
                    else -> 24
                }
                vm.updateSettings { st -> st.copy(subscriptionAutoUpdateHours = h) }
            }
        }

        SectionCard(title = "Приложения") {
            // The summary shows the size of the stored list, so an empty list reads as every app
            // using the tunnel.
            val summary = if (s.excludedPackages.isEmpty()) "Все приложения идут через туннель"
            else "${s.excludedPackages.size} приложений обходят туннель"
            NavRow(title = "Не проходят через туннель", value = summary, icon = Icons.Outlined.Apps, onClick = { showAppPicker = true })
            RowDivider()
            // Turning the switch on writes allowInsecure = true immediately. Turning it off only
            // opens the confirmation dialog, and nothing is saved until that dialog's confirm
            // button is pressed.
            SwitchRow(
                "Игнорировать ошибки сертификата",
                "Только для серверов с самоподписанным сертификатом",
                checked = s.allowInsecure,
                icon = Icons.Outlined.Security,
            ) { on ->
                if (on) vm.updateSettings(restartTunnel = true) { st -> st.copy(allowInsecure = true) }
                else if (s.allowInsecure) confirmInsecureOff = true // turning it off asks for confirmation first
            }
        }
    }

    // The dialog picks its title, current value and placeholder from the target string. Only
    // "remote" selects the remote field, and every other value edits dnsDirect.
    dnsDialog?.let { which ->
        val title = if (which == "remote") "Удалённый DNS" else "Локальный DNS"
        val current = if (which == "remote") s.dnsRemote else s.dnsDirect
        // On submit, the entered text is saved to the matching field with a tunnel restart, and
        // the dialog closes by resetting the target to null. Dismissing the dialog closes it
        // without saving.
        TextInputDialog(title, current, placeholder = if (which == "remote") "https://1.1.1.1/dns-query" else "77.88.8.8", onDismiss = { dnsDialog = null }) { v ->
            vm.updateSettings(restartTunnel = true) { st -> if (which == "remote") st.copy(dnsRemote = v) else st.copy(dnsDirect = v) }
            dnsDialog = null
        }
    }

    // The picker receives the excluded list as a Set, and the confirmed set is stored back as a
    // List. Duplicate package names in the stored list collapse to a single entry after a round
    // trip.
    if (showAppPicker) {
        AppPickerDialog(
            context = context,
            excluded = s.excludedPackages.toSet(),
            onDismiss = { showAppPicker = false },
            onConfirm = { set ->
                vm.updateSettings(restartTunnel = true) { st -> st.copy(excludedPackages = set.toList()) }
                showAppPicker = false
            },
        )
    }

    // Only the confirm button writes allowInsecure = false. Dismissing the dialog or pressing
    // cancel clears the flag and leaves the setting on.
    if (confirmInsecureOff) {
        AlertDialog(
            onDismissRequest = { confirmInsecureOff = false },
            title = { Text("Отключить игнорирование ошибок?") },
            text = { Text("Серверы с самоподписанным сертификатом перестанут подключаться.") },
            confirmButton = {
                TextButton(onClick = {
                    vm.updateSettings(restartTunnel = true) { it.copy(allowInsecure = false) }
                    confirmInsecureOff = false
                }) { Text("Отключить") }
            },
            dismissButton = { TextButton(onClick = { confirmInsecureOff = false }) { Text("Отмена") } },
        )
    }
}
