/*
 * Entry activity: it initializes the stores and core runtime, turns launch and later intents into
 * request values for the UI, and shows the themed UI behind a splash or, on a first TV run, a
 * full-screen welcome. Intent extras and the "prime" deep-link tab are copied into Compose mutable
 * states, so PrimeRoot recomposes when onNewIntent changes them. Transfer and scan requests are
 * stamped with the current time, so repeating the same request still produces a new value. VPN
 * connection goes through requestVpnPermission, which shows the system consent screen only when
 * VpnController returns an intent for it.
 */
package tech.melnorel.prime

import android.Manifest
import android.app.Activity
import android.app.ActivityOptions
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.delay
import tech.melnorel.prime.data.PrimeStore
import tech.melnorel.prime.data.SettingsStore
import tech.melnorel.prime.service.CoreRuntime
import tech.melnorel.prime.service.VpnController
import tech.melnorel.prime.transfer.NearbyService
import tech.melnorel.prime.ui.PrimeRoot
import tech.melnorel.prime.ui.PrimeViewModel
import tech.melnorel.prime.ui.components.PrimeSplash
import tech.melnorel.prime.ui.components.SplashMarker
import tech.melnorel.prime.ui.theme.PrimeTheme
import tech.melnorel.prime.util.TvDetect

class MainActivity : ComponentActivity() {
    /**
     * Plain field, not Compose state: it is read from the launch intent in onCreate only.
     * onNewIntent connects directly instead of changing it.
     */
    private var autoConnectRequested = false
    /**
     * These states are read inside setContent, so a later assignment from onNewIntent recomposes
     * PrimeRoot with the new request.
     */
    private val tabRequest = mutableStateOf<String?>(null)
    private val transferRequest = mutableStateOf<String?>(null)
    /**
     * Only set in debug builds, because requestedTransferUri returns null otherwise.
     */
    private val transferTarget = mutableStateOf<String?>(null)
    private val scanRequest = mutableStateOf<String?>(null)

    /**
     * Registered as a field initializer, so it exists before the activity starts, as the
     * activity-result API requires. A granted result connects, and a refusal posts a message
     * instead.
     */
    private val vpnPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                CoreRuntime.connect(this, true)
            } else {
                MessageBus.post("Разрешение VPN не выдано")
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        val isTvDevice: Boolean = TvDetect.isTv(this)
        if (isTvDevice) {
            // TV UI uses a landscape layout.
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }

        PrimeStore.init(this)
        SettingsStore.init(this)
        CoreRuntime.init(this)
        CoreRuntime.startup(this)
        AppActions.handleIntent(this, intent)
        // Captured once from the launch intent and kept for the activity's lifetime.
        autoConnectRequested = intent?.getBooleanExtra(EXTRA_REQUEST_CONNECT, false) == true
        tabRequest.value = requestedTab(intent)
        if (intent?.getBooleanExtra(EXTRA_TRANSFER, false) == true) {
            // A timestamp token instead of a flag: each request gets a distinct value, so the UI
            // can tell a repeated request from the previous one.
            transferRequest.value = System.currentTimeMillis().toString()
        }
        // A debug transfer target also opens the transfer request, even without EXTRA_TRANSFER.
        requestedTransferUri(intent)?.let {
            transferTarget.value = it
            transferRequest.value = System.currentTimeMillis().toString()
        }
        requestedScanDemo(intent)?.let { scanRequest.value = it }

        if (!isTvDevice) NearbyService.start(this)

        setContent {
            val vm: PrimeViewModel = viewModel()
            val settings by vm.settings.collectAsStateWithLifecycle()

            PrimeTheme(themeMode = settings.theme, isTv = isTvDevice) {

                var showSplash by remember { mutableStateOf(true) }
                // Remembered once, so markSeen later in this composition does not shorten the
                // splash or hide the welcome already chosen.
                val firstRun: Boolean = remember { SplashMarker.isFirstRun(this@MainActivity) }
                // Первый запуск на Android TV: анимация-приветствие.
                var showWelcome by remember { mutableStateOf(firstRun && isTvDevice) }

                // Keyed on Unit, so it runs once per composition. The splash waits for both
                // stores, and store failures are ignored. For example, on a normal start with
                // stores ready after 100 ms, it delays a further 250 ms to reach MIN_SPLASH_MS.
                LaunchedEffect(Unit) {
                    val startedAt: Long = SystemClock.elapsedRealtime()
                    runCatching { PrimeStore.await() }
                    runCatching { SettingsStore.await() }
                    // While the welcome is showing, this leaves the splash flag set and does not
                    // mark the splash seen; the welcome callback clears both flags.
                    if (showWelcome) return@LaunchedEffect
                    val minimumMs: Long = if (firstRun) FIRST_RUN_SPLASH_MS else MIN_SPLASH_MS
                    val elapsed: Long = SystemClock.elapsedRealtime() - startedAt
                    if (elapsed < minimumMs) delay(minimumMs - elapsed)
                    SplashMarker.markSeen(this@MainActivity)
                    showSplash = false
                }

                // Приветствие идёт на весь экран, без системных панелей.
                DisposableEffect(showWelcome) {
                    // Keyed on showWelcome: when the welcome ends, the effect is disposed and the
                    // system bars are shown again.
                    if (!showWelcome) return@DisposableEffect onDispose { }
                    val controller = androidx.core.view.WindowCompat.getInsetsController(
                        window,
                        window.decorView
                    )
                    controller.hide(androidx.core.view.WindowInsetsCompat.Type.systemBars())
                    controller.systemBarsBehavior =
                        androidx.core.view.WindowInsetsControllerCompat
                            .BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                    onDispose { controller.show(androidx.core.view.WindowInsetsCompat.Type.systemBars()) }
                }

                Box(modifier = Modifier.fillMaxSize()) {
                    // The welcome replaces both PrimeRoot and the splash rather than drawing over
                    // them.
                    if (showWelcome) {
                        // Свой полноэкранный слой: под ним уже не бьётся splash и не лезет главная.
                        tech.melnorel.prime.ui.components.TvWelcomeVideo { played ->
                            if (played) SplashMarker.markSeen(this@MainActivity)
                            showWelcome = false
                            // Both flags are cleared, so after the welcome the main UI appears
                            // without a second splash.
                            showSplash = false
                        }
                    } else {
                        PrimeRoot(
                            vm = vm,
                            autoConnect = autoConnectRequested,
                            tabRequest = tabRequest.value,
                            transferRequest = transferRequest.value,
                            transferTarget = transferTarget.value,
                            scanRequest = scanRequest.value,
                            onOpenSmartHow = { bounds ->
                                val options = ActivityOptions.makeScaleUpAnimation(
                                    window.decorView,
                                    bounds.left.toInt(),
                                    bounds.top.toInt(),
                                    (bounds.right - bounds.left).toInt(),
                                    (bounds.bottom - bounds.top).toInt(),
                                ).toBundle()
                                startActivity(Intent(this@MainActivity, SmartHowActivity::class.java), options)
                            },
                            onRequestVpnPermission = { requestVpnPermission() }
                        )

                        // Drawn after PrimeRoot in the same Box, so the splash covers it until
                        // showSplash turns false, then fades out over 420 ms.
                        AnimatedVisibility(
                            visible = showSplash,
                            exit = fadeOut(animationSpec = tween(durationMillis = 420))
                        ) {
                            PrimeSplash(extended = firstRun)
                        }
                    }
                }
            }
        }

        // Asked after the UI is set up, on every creation, until the permission is granted.
        requestNotificationPermission()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent, so later reads of `intent` see this one and not the launch
        // intent.
        setIntent(intent)
        AppActions.handleIntent(this, intent)
        // Unlike onCreate, a missing tab leaves the current request in place rather than clearing
        // it.
        requestedTab(intent)?.let { tabRequest.value = it }
        if (intent.getBooleanExtra(EXTRA_TRANSFER, false)) transferRequest.value = System.currentTimeMillis().toString()
        requestedTransferUri(intent)?.let {
            transferTarget.value = it
            transferRequest.value = System.currentTimeMillis().toString()
        }
        requestedScanDemo(intent)?.let { scanRequest.value = it }
        if (intent.getBooleanExtra(EXTRA_REQUEST_CONNECT, false)) {
            when (CoreRuntime.connect(this)) {
                // Any other connect result needs no action here; only a missing VPN permission
                // triggers the consent flow.
                CoreRuntime.ConnectResult.NEEDS_VPN_PERMISSION -> requestVpnPermission()
                else -> Unit
            }
        }
    }

    private fun requestedTab(intent: Intent?): String? {
        if (intent == null) return null
        intent.getStringExtra(EXTRA_TAB)?.takeIf { it.isNotBlank() }?.let { return it }
        val data = intent.data ?: return null
        if (!data.scheme.equals("prime", ignoreCase = true)) return null
        return data.getQueryParameter("tab")?.takeIf { it.isNotBlank() }
    }

    // Отладочно: цель переезда из extra EXTRA_TRANSFER_TARGET (только в debug-сборке).
    private fun requestedTransferUri(intent: Intent?): String? {
        // In release builds this always returns null, so the debug target can never start a
        // transfer there.
        if (!BuildConfig.DEBUG || intent == null) return null
        return intent.getStringExtra(EXTRA_TRANSFER_TARGET)?.trim()?.takeIf { it.isNotEmpty() }
    }

    // Отладочно: `am start … --ez tech.melnorel.prime.extra.SCAN_QR true`
    // выдаёт метку запроса QR-сканирования (только в debug-сборке).
    private fun requestedScanDemo(intent: Intent?): String? {
        if (!BuildConfig.DEBUG || intent == null) return null
        // Returns a fresh timestamp token each time, so repeated scan requests still differ.
        return if (intent.getBooleanExtra(EXTRA_SCAN_QR, false)) System.currentTimeMillis().toString() else null
    }

    private fun requestVpnPermission() {
        // A null prepare intent skips the dialog and connects at once, using the same call as the
        // granted-result path.
        VpnController.prepareIntent(this)?.let { vpnPermissionLauncher.launch(it) } ?: CoreRuntime.connect(this, true)
    }

    private fun requestNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU), so older
        // versions skip the request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        val granted = checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        if (!granted) {
            // Any exception from the request is swallowed, so a failed prompt does not stop
            // activity creation.
            runCatching { requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQUEST_NOTIFICATIONS) }
        }
    }

    companion object {
        const val EXTRA_REQUEST_CONNECT = "tech.melnorel.prime.extra.REQUEST_CONNECT"
        const val EXTRA_TAB = "tech.melnorel.prime.extra.TAB"

        // Открыть сразу «Переезд».
        const val EXTRA_TRANSFER = "tech.melnorel.prime.extra.TRANSFER"

        // Отладочно: цель переезда.
        const val EXTRA_TRANSFER_TARGET = "tech.melnorel.prime.extra.TRANSFER_TARGET"

        // Отладочно: запрос QR-сканирования.
        const val EXTRA_SCAN_QR = "tech.melnorel.prime.extra.SCAN_QR"
        /**
         * Minimum splash durations: short for normal starts and longer for the extended first-run
         * splash.
         */
        private const val MIN_SPLASH_MS: Long = 350L
        private const val FIRST_RUN_SPLASH_MS: Long = 2_400L
        private const val REQUEST_NOTIFICATIONS: Int = 42
    }
}
