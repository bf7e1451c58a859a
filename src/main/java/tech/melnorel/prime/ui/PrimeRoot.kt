/*
 * Builds the app's whole navigation shell, choosing among three layouts: onboarding or an empty
 * screen while no subscription exists, a left rail on Android TV, and a bottom bar with a "more"
 * sheet on phones. Navigation state is two saved values, a tab index and an optional screen name.
 * The name is parsed into PrimeScreen and, together with the tab, mapped to a PrimeDest for the
 * rail and for back handling. External requests for a tab, a transfer or a scan arrive as
 * parameters and only take effect when their values change. PrimeDestination then draws the
 * content for the current tab and screen in every layout.
 */
package tech.melnorel.prime.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Article
import androidx.compose.material.icons.outlined.Cloud
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Speed
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material.icons.outlined.Tv
import androidx.compose.material3.Icon
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import tech.melnorel.prime.MessageBus
import tech.melnorel.prime.service.CoreRuntime
import tech.melnorel.prime.ui.components.NavRow
import tech.melnorel.prime.ui.components.PrimeLogo
import tech.melnorel.prime.ui.components.RowDivider
import tech.melnorel.prime.ui.components.ScreenHeader
import tech.melnorel.prime.ui.components.TvFocusHost
import tech.melnorel.prime.ui.scanner.QrScannerScreen
import tech.melnorel.prime.ui.screens.AboutScreen
import tech.melnorel.prime.ui.screens.AdvancedScreen
import tech.melnorel.prime.ui.screens.HomeScreen
import tech.melnorel.prime.ui.screens.LicensesScreen
import tech.melnorel.prime.ui.screens.LogsScreen
import tech.melnorel.prime.ui.screens.OnboardingScreen
import tech.melnorel.prime.ui.screens.ServersScreen
import tech.melnorel.prime.ui.screens.SettingsScreen
import tech.melnorel.prime.ui.screens.SpeedTestScreen
import tech.melnorel.prime.ui.screens.SubscriptionsScreen
import tech.melnorel.prime.ui.screens.TransferToTvSheet
import tech.melnorel.prime.ui.screens.TvEmptyScreen
import tech.melnorel.prime.util.TvDetect

/**
 * Fixed width of the TV rail, applied to its Surface so the content pane takes the remaining row
 * width through its weight.
 */
private val RAIL_WIDTH = 220.dp

/**
 * Корень UI для телефона и Android TV. Телефон получает нижнюю навигацию,
 * а Android TV строит левый rail из [PrimeDest].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PrimeRoot(
    vm: PrimeViewModel,
    autoConnect: Boolean = false,
    tabRequest: String? = null,
    /** Открыть лист передачи на ТВ по внешнему запросу. */
    transferRequest: String? = null,
    transferTarget: String? = null,
    scanRequest: String? = null,
    onOpenSmartHow: (Rect) -> Unit = {},
    onRequestVpnPermission: () -> Unit = {},
) {
    // Used only for the one-time TV check below.
    val context = LocalContext.current
    val data by vm.data.collectAsStateWithLifecycle()
    val snackbarHostState = remember { SnackbarHostState() }
    // Device type is checked once and kept for the life of this composition, so the layout branch
    // never flips while it is shown.
    val isTv = remember { TvDetect.isTv(context) }
    // Index into PrimeTab.entries, saved across recreation; PrimeDestination indexes the entries
    // with it directly, so it must stay in range.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    // Holds a PrimeScreen name rather than the enum, and null means the tab content is shown;
    // every writer must use an exact enum name or the screen silently resolves to null.
    var screenName by rememberSaveable { mutableStateOf<String?>(null) }
    // Sheet and scanner flags use plain remember, so open overlays close when the activity is
    // recreated.
    var showMore by remember { mutableStateOf(false) }
    var showTransfer by remember { mutableStateOf(false) }
    var showScanner by remember { mutableStateOf(false) }
    // valueOf throws on an unknown name; runCatching turns that into null, so a bad saved or
    // requested name falls back to the tab view instead of crashing.
    val screen = screenName?.let { runCatching { PrimeScreen.valueOf(it) }.getOrNull() }
    // The subscription list decides between onboarding and the full navigation on every
    // recomposition.
    val hasSubscription = data.subscriptions.isNotEmpty()

    // The scanner is drawn before the early returns below, so it can open even on the onboarding
    // layout; it is never shown on TV.
    if (showScanner && !isTv) {
        QrScannerScreen(
            onResult = {
                showScanner = false
                MessageBus.post("Демо-сканер: код распознан")
            },
            onClose = { showScanner = false },
            prompt = "Наведите камеру на QR-код",
        )
    }

    // Keyed on the request string, so the effect reruns only when the value changes; sending the
    // same request twice in a row does nothing the second time.
    LaunchedEffect(tabRequest) {
        // Lowercasing makes matching case-insensitive; strings that match no branch are ignored
        // and leave navigation as it is.
        val req = tabRequest ?: return@LaunchedEffect
        // Several Russian and English aliases lead to the same screen; home and server requests
        // also clear screenName so the chosen tab is actually visible.
        when (req.lowercase()) {
            "главная", "home" -> { tab = PrimeTab.HOME.ordinal; screenName = null }
            "advanced" -> screenName = "ADVANCED"
            "подписка" -> screenName = "SUBSCRIPTION"
            "proxies", "локации", "servers" -> { tab = PrimeTab.SERVERS.ordinal; screenName = null }
            "настройки" -> screenName = "SETTINGS"
            "скорость" -> screenName = "SPEED"
            "ещё", "more" -> { if (!isTv) { tab = PrimeTab.HOME.ordinal; screenName = null; showMore = true } }
            "logs" -> screenName = "LOGS"
            "subs" -> screenName = "SUBSCRIPTION"
            "about" -> screenName = "ABOUT"
            "speed" -> screenName = "SPEED"
            "subscription" -> screenName = "SUBSCRIPTION"
            "лицензии" -> screenName = "LICENSES"
            "licenses" -> screenName = "LICENSES"
            "settings" -> screenName = "SETTINGS"
            "журнал" -> screenName = "LOGS"
        }
    }

    // Transfer and scan requests are ignored on TV, matching the layouts, which only offer these
    // overlays on phones.
    LaunchedEffect(transferRequest) {
        if (transferRequest != null && !isTv) showTransfer = true
    }
    LaunchedEffect(scanRequest) {
        if (scanRequest != null && !isTv) showScanner = true
    }

    // Keyed on Unit, so one collector lives as long as the composition; showSnackbar suspends
    // until the snackbar is dismissed, so bus messages are shown one after another.
    LaunchedEffect(Unit) {
        MessageBus.messages.collect { snackbarHostState.showSnackbar(it) }
    }

    // Автоподключение при запуске; если нужно разрешение VPN — запрашиваем его.
    LaunchedEffect(autoConnect) {
        // A false flag returns at once, and because the effect is keyed on the flag, connecting
        // happens again only if it changes back to true.
        if (!autoConnect) return@LaunchedEffect
        // connect suspends inside the effect; only the result asking for VPN permission is acted
        // on here, and it is handed to the host through the callback.
        val result = vm.connect()
        if (result == CoreRuntime.ConnectResult.NEEDS_VPN_PERMISSION) onRequestVpnPermission()
    }

    // Maps navigation state to a single destination for the rail highlight and back handling. With
    // no screen, tab SERVERS gives SERVERS and any other tab gives HOME. Because this when has no
    // else branch, a new PrimeScreen value must get a branch here.
    val currentDest = when (screen) {
        null -> if (tab == PrimeTab.SERVERS.ordinal) PrimeDest.SERVERS else PrimeDest.HOME
        PrimeScreen.SUBSCRIPTION -> PrimeDest.SUBSCRIPTION
        PrimeScreen.SPEED -> PrimeDest.SPEED
        PrimeScreen.LOGS -> PrimeDest.LOGS
        PrimeScreen.SETTINGS -> PrimeDest.SETTINGS
        PrimeScreen.ADVANCED -> PrimeDest.ADVANCED
        PrimeScreen.ABOUT -> PrimeDest.ABOUT
        PrimeScreen.LICENSES -> PrimeDest.LICENSES
    }

    // Reverse of the mapping above: HOME and SERVERS switch the tab and close any screen, and
    // every other destination only sets the screen name, keeping the tab underneath.
    val selectDest: (PrimeDest) -> Unit = { dest ->
        when (dest) {
            PrimeDest.HOME -> { tab = PrimeTab.HOME.ordinal; screenName = null }
            PrimeDest.SERVERS -> { tab = PrimeTab.SERVERS.ordinal; screenName = null }
            PrimeDest.SUBSCRIPTION -> screenName = "SUBSCRIPTION"
            PrimeDest.SPEED -> screenName = "SPEED"
            PrimeDest.LOGS -> screenName = "LOGS"
            PrimeDest.SETTINGS -> screenName = "SETTINGS"
            PrimeDest.ADVANCED -> screenName = "ADVANCED"
            PrimeDest.ABOUT -> screenName = "ABOUT"
            PrimeDest.LICENSES -> screenName = "LICENSES"
        }
    }

    // On TV, back returns to HOME from any other destination, including the servers tab. On phones
    // it only closes an open screen, so with no screen, for example on the servers tab, back falls
    // through to the system.
    val backEnabled = if (isTv) currentDest != PrimeDest.HOME else screen != null
    BackHandler(enabled = backEnabled) {
        if (isTv) selectDest(PrimeDest.HOME) else screenName = null
    }

    // Built once and reused by both the TV and phone layouts. onOpenServers changes only the tab,
    // which is enough because HomeScreen is shown only while no screen is set.
    val destination: @Composable () -> Unit = {
        PrimeDestination(
            vm = vm,
            tab = tab,
            screen = screen,
            onOpenServers = { tab = PrimeTab.SERVERS.ordinal },
            onOpenSubscription = { screenName = "SUBSCRIPTION" },
            onOpenAdvanced = { screenName = "ADVANCED" },
            onOpenAbout = { screenName = "ABOUT" },
            onOpenLicenses = { screenName = "LICENSES" },
            onOpenSmartHow = onOpenSmartHow,
            onRequestVpnPermission = onRequestVpnPermission,
        )
    }

    // Without a subscription the normal navigation is skipped entirely: TV shows an empty state
    // and phones show onboarding, after which the function returns.
    if (!hasSubscription) {
        Scaffold(snackbarHost = { SnackbarHost(snackbarHostState) }, containerColor = MaterialTheme.colorScheme.background) { padding ->
            Box(Modifier.fillMaxSize().padding(padding)) {
                if (isTv) TvEmptyScreen() else OnboardingScreen(vm)
            }
        }
        // The transfer sheet is still reachable here on phones, so an external transfer request
        // works before any subscription is added.
        if (!isTv && showTransfer) {
            TransferToTvSheet(vm, transferTarget) { showTransfer = false }
        }
        return
    }

    // The TV layout shows the rail on the left, the content on the right and no top or bottom bar;
    // back is handled only by BackHandler above.
    if (isTv) {
        Scaffold(snackbarHost = { SnackbarHost(snackbarHostState) }, containerColor = MaterialTheme.colorScheme.background) { padding ->
            Row(Modifier.fillMaxSize().padding(padding)) {
                TvNavigationRail(
                    selected = currentDest,
                    onSelect = selectDest,
                    modifier = Modifier.fillMaxHeight(),
                )
                // Weight gives the content all row width left after the fixed-width rail.
                Box(Modifier.weight(1f).fillMaxHeight().padding(horizontal = 30.dp, vertical = 14.dp)) {
                    // The focus host is keyed on currentDest, so changing destination hands it a
                    // new key.
                    TvFocusHost(requestKey = currentDest, modifier = Modifier.fillMaxSize()) {
                        destination()
                    }
                }
            }
        }
        return
    }

    // Phone layout: a header with a close action while a screen is open, and a bottom bar only
    // while none is open.
    Scaffold(
        topBar = {
            if (screen != null) ScreenHeader(title = screen.title) { screenName = null }
        },
        bottomBar = {
            if (screen == null) {
                // One item is drawn per PrimeTab entry, and its index is the same value stored in
                // tab.
                NavigationBar(containerColor = MaterialTheme.colorScheme.surfaceContainerLow) {
                    PrimeTab.entries.forEachIndexed { index, entry ->
                        NavigationBarItem(
                            selected = tab == index,
                            onClick = { tab = index },
                            icon = { Icon(entry.icon, entry.label) },
                            label = { Text(entry.label) },
                        )
                    }
                    // The extra item is never marked selected because it only opens a sheet and
                    // changes no tab.
                    NavigationBarItem(
                        selected = false,
                        onClick = { showMore = true },
                        icon = { Icon(Icons.Outlined.MoreHoriz, null) },
                        label = { Text("Ещё") },
                    )
                }
            }
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) { destination() }
    }

    // Choosing a target closes the sheet and stores the enum's name, which matches the valueOf
    // parsing above.
    if (showMore) {
        ModalBottomSheet(onDismissRequest = { showMore = false }, containerColor = MaterialTheme.colorScheme.surfaceContainerLow) {
            MoreSheet(
                onOpen = { target -> showMore = false; screenName = target.name },
                onTransfer = { showMore = false; showTransfer = true },
            )
        }
    }

    // Phone transfer sheet for the subscribed layout; it opens from the more sheet or from an
    // external request.
    if (showTransfer) {
        TransferToTvSheet(vm, transferTarget) { showTransfer = false }
    }
}

/**
 * An open screen always takes priority over the tab, so a tab's content shows only when screen is
 * null. Any tab other than HOME shows the servers screen.
 */
@Composable
private fun PrimeDestination(
    vm: PrimeViewModel,
    tab: Int,
    screen: PrimeScreen?,
    onOpenServers: () -> Unit,
    onOpenSubscription: () -> Unit,
    onOpenAdvanced: () -> Unit,
    onOpenAbout: () -> Unit,
    onOpenLicenses: () -> Unit,
    onOpenSmartHow: (Rect) -> Unit,
    onRequestVpnPermission: () -> Unit,
) {
    when {
        screen == PrimeScreen.SUBSCRIPTION -> SubscriptionsScreen(vm)
        screen == PrimeScreen.LOGS -> LogsScreen(vm)
        screen == PrimeScreen.SETTINGS -> SettingsScreen(vm, onOpenAdvanced, onOpenAbout)
        screen == PrimeScreen.ADVANCED -> AdvancedScreen(vm)
        screen == PrimeScreen.ABOUT -> AboutScreen(onOpenLicenses = onOpenLicenses)
        screen == PrimeScreen.LICENSES -> LicensesScreen()
        screen == PrimeScreen.SPEED -> SpeedTestScreen(vm)
        // Indexing entries with tab requires 0 <= tab < PrimeTab.entries.size.
        PrimeTab.entries[tab] == PrimeTab.HOME -> HomeScreen(
            vm = vm,
            onOpenServers = onOpenServers,
            onOpenSubscription = onOpenSubscription,
            onOpenSmartHow = onOpenSmartHow,
            onRequestVpnPermission = onRequestVpnPermission,
        )
        else -> ServersScreen(vm)
    }
}

/**
 * The rail column scrolls vertically so every destination stays reachable when the screen height
 * cannot fit them all.
 */
@Composable
private fun TvNavigationRail(
    selected: PrimeDest,
    onSelect: (PrimeDest) -> Unit,
    modifier: Modifier = Modifier,
) {
    Surface(modifier = modifier.width(RAIL_WIDTH), color = MaterialTheme.colorScheme.surfaceContainerLow) {
        Column(
            Modifier
                .fillMaxHeight()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 14.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(3.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            PrimeLogo(Modifier.padding(start = 8.dp, bottom = 12.dp), markSize = 20.dp, fontSize = 13.sp)
            // Items follow PrimeDest declaration order, so reordering that enum reorders the rail.
            PrimeDest.entries.forEach { dest -> TvRailItem(dest, dest == selected) { onSelect(dest) } }
        }
    }
}

/**
 * Only the background color animates between selected and unselected; the icon and label color
 * switch at once.
 */
@Composable
private fun TvRailItem(dest: PrimeDest, selected: Boolean, onClick: () -> Unit) {
    val containerColor by animateColorAsState(
        if (selected) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceContainerLow,
        label = "railItemContainer",
    )
    val contentColor = if (selected) MaterialTheme.colorScheme.onPrimaryContainer else MaterialTheme.colorScheme.onSurfaceVariant
    Surface(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(14.dp),
        color = containerColor,
    ) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 9.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(dest.icon, null, Modifier.size(22.dp), tint = contentColor)
            Spacer(Modifier.width(12.dp))
            Text(
                dest.label,
                color = contentColor,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.labelLarge,
            )
        }
    }
}

/**
 * Covers the phone screens not on the bottom bar. Licenses has no entry here and is reached from
 * the About screen through its callback.
 */
@Composable
private fun MoreSheet(onOpen: (PrimeScreen) -> Unit, onTransfer: () -> Unit) {
    Column(Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            PrimeLogo(Modifier, markSize = 26.dp, fontSize = 17.sp)
        }
        Spacer(Modifier.height(6.dp))
        RowDivider()
        // The transfer row calls its own callback instead of onOpen, because it opens a sheet
        // rather than a screen.
        NavRow("Передать на ТВ", null, "Перенести подписку на телевизор в этой сети", Icons.Outlined.Tv, onTransfer)
        NavRow("Подписка", null, "MELNOREL Prime", Icons.Outlined.Cloud, { onOpen(PrimeScreen.SUBSCRIPTION) })
        NavRow("Измерить скорость", null, "Задержка и реальная скорость загрузки", Icons.Outlined.Speed, { onOpen(PrimeScreen.SPEED) })
        NavRow("Журнал", null, "События ядра и приложения", Icons.Outlined.Article, { onOpen(PrimeScreen.LOGS) })
        NavRow("Настройки", null, "Тема, автообновление, диагностика", Icons.Outlined.Settings, { onOpen(PrimeScreen.SETTINGS) })
        NavRow("Продвинутые настройки", null, "Туннель, маршрутизация, DNS, транспорт", Icons.Outlined.Tune, { onOpen(PrimeScreen.ADVANCED) })
        NavRow("О приложении", null, "Версия и сервис", Icons.Outlined.Info, { onOpen(PrimeScreen.ABOUT) })
        Spacer(Modifier.height(20.dp))
    }
}
