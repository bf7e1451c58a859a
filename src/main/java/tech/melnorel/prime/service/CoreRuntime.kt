/*
 * Keeps one process-wide tunnel state as a StateFlow and starts or stops the VPN or proxy service
 * through Intents with start, stop and restart actions. The services report back through the
 * callbacks, which update the state, the notification and a SharedPreferences marker. onStarted
 * launches a monitor that samples traffic once a second, and onStopped or onError cancels it. On
 * the next launch, startup reads the marker to tear down a tunnel left by an earlier run and then
 * may auto-start. init must run first: the callbacks read a lateinit context, and before init the
 * marker helpers do nothing.
 */
package tech.melnorel.prime.service

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.VpnService

import androidx.core.content.ContextCompat

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

import tech.melnorel.prime.MessageBus
import tech.melnorel.prime.core.LogBus
import tech.melnorel.prime.core.Telemetry
import tech.melnorel.prime.core.XrayCore
import tech.melnorel.prime.data.PrimeStore
import tech.melnorel.prime.data.SettingsStore
import tech.melnorel.prime.data.model.CoreMode
import tech.melnorel.prime.data.model.locationLabel
import tech.melnorel.prime.data.model.Profile
import tech.melnorel.prime.util.Formatters

/**
 * In-process control plane for the tunnel services.
 *
 * Services report lifecycle transitions by calling [onConnecting] / [onStarted] / [onStopped] /
 * [onError], and the UI and auto-start read [state].
 */
object CoreRuntime {

    enum class Status { IDLE, CONNECTING, CONNECTED, DISCONNECTING, ERROR }

    /**
     * Immutable snapshot; every change goes through copy, so fields not named in a transition keep
     * their last values.
     */
    data class State(
        val status: Status = Status.IDLE,
        val mode: CoreMode = CoreMode.VPN,
        val profileId: String? = null,
        val profileName: String = "",
        val startedAt: Long = 0,
        val uplink: Long = 0,
        val downlink: Long = 0,
        val upSpeed: Long = 0,
        val downSpeed: Long = 0,
        val error: String? = null,
    ) {
        val connected get() = status == Status.CONNECTED
        /**
         * connect and toggle check connected and busy together, so both in-progress states count
         * as running.
         */
        val busy get() = status == Status.CONNECTING || status == Status.DISCONNECTING
    }

    /**
     * Written only inside this object; the monitor uses update, while the lifecycle calls assign
     * value directly.
     */
    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    private lateinit var appContext: Context
    /** Application context set by [init]. */
    val context: Context get() = appContext

    fun init(context: Context) {
        // Only the first call takes effect, so the first context passed is the one kept.
        if (::appContext.isInitialized) return
        appContext = context.applicationContext
        prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        Notifications.ensureChannels(appContext)
    }

    private var monitorJob: Job? = null
    /**
     * The SupervisorJob keeps one failing child from cancelling the scope; startup and the monitor
     * both run here on the IO dispatcher.
     */
    private val monitorScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // region connect / disconnect

    enum class ConnectResult { STARTED, NEEDS_VPN_PERMISSION, NO_PROFILE, ALREADY_RUNNING, OFFLINE, ERROR }

    /** Start the tunnel for the current profile. */
    fun connect(context: Context, skipPermissionCheck: Boolean = false): ConnectResult {
        val data = PrimeStore.current
        // The profile is checked before the running state, so with no active profile this returns
        // NO_PROFILE even while a tunnel is up.
        val profile = data.findProfile(data.activeProfileId) ?: return ConnectResult.NO_PROFILE
        val settings = SettingsStore.current
        if (_state.value.connected || _state.value.busy) {
            LogBus.info("Туннель уже активен")
            return ConnectResult.ALREADY_RUNNING
        }

        val network = NetworkMonitor.state.value
        // Being offline aborts the connect, while a detected conflict only logs a warning and
        // posts a message.
        if (!network.online) {
            LogBus.error("Нет подключения к интернету - подключение отменено")
            MessageBus.post("Нет подключения к интернету")
            return ConnectResult.OFFLINE
        }
        if (network.conflictDetected) {
            // The detail comes from the other tunnel when one is seen, otherwise from the foreign
            // proxy; a blank detail adds no parentheses.
            val detail = if (network.otherTunnel) network.otherTunnelDetail else network.foreignProxyDetail
            LogBus.warn(network.conflictSummary + (if (detail.isBlank()) "" else " ($detail)") +
                " - возможен конфликт")
            MessageBus.post("Внимание: ${network.conflictSummary}")
        }

        // Register the address and group as secrets so the log redacts them.
        LogBus.registerSecret(profile.address)
        LogBus.registerSecret(profile.group)

        if (settings.coreMode == CoreMode.VPN && !skipPermissionCheck) {
            // prepare returns an Intent while the user has not yet consented; the caller has to
            // show it and call connect again.
            val permission = runCatching { VpnService.prepare(context) }.getOrNull()
            if (permission != null) {
                LogBus.info("Требуется разрешение VPN")
                return ConnectResult.NEEDS_VPN_PERMISSION
            }
        }

        // Status is set to CONNECTING before the service starts, so a second call meanwhile
        // returns ALREADY_RUNNING; startedAt is left as it was.
        _state.value = _state.value.copy(
            status = Status.CONNECTING,
            mode = settings.coreMode,
            profileId = profile.id,
            profileName = profile.locationLabel,
            uplink = 0,
            downlink = 0,
            upSpeed = 0,
            downSpeed = 0,
            error = null,
        )
        LogBus.info("Подключение к ${profile.locationLabel} в режиме ${if (settings.coreMode == CoreMode.VPN) "VPN" else "локального прокси"}")

        val serviceClass = if (settings.coreMode == CoreMode.VPN) PrimeVpnService::class.java
        else PrimeProxyService::class.java
        // If the foreground service cannot be started, onError moves the state to ERROR and the
        // caller gets ERROR.
        return runCatching {
            ContextCompat.startForegroundService(context, Intent(context, serviceClass).setAction(TunnelActions.ACTION_START))
            ConnectResult.STARTED
        }.getOrElse { throwable ->
            onError("Не удалось запустить службу туннеля: ${throwable.message ?: throwable.javaClass.simpleName}")
            ConnectResult.ERROR
        }
    }

    /** Stop the tunnel. Safe to call from any state. */
    fun disconnect(context: Context) {
        // From IDLE both services are stopped anyway, while the ERROR state takes the path below.
        if (_state.value.status == Status.IDLE) {
            // Still ask both services to stop.
            runCatching { context.stopService(Intent(context, PrimeVpnService::class.java)) }
            runCatching { context.stopService(Intent(context, PrimeProxyService::class.java)) }
            return
        }
        // The service is then expected to call onStopped, which moves the state back to IDLE.
        _state.value = _state.value.copy(status = Status.DISCONNECTING)
        // Uses the mode stored in the state, not the current settings, so a mode changed during a
        // session still stops the service that was started.
        val modeService = if (_state.value.mode == CoreMode.VPN) PrimeVpnService::class.java
        else PrimeProxyService::class.java
        // If the stop action cannot be delivered, the core and service are stopped directly and
        // onStopped is called here.
        runCatching { context.startService(Intent(context, modeService).setAction(TunnelActions.ACTION_STOP)) }
            .onFailure {
                // The service could not be reached - make sure the core is down.
                runCatching { XrayCore.stop() }
                runCatching { context.stopService(Intent(context, modeService)) }
                onStopped()
            }
    }

    /**
     * Returns STARTED after a disconnect too, so the result alone does not tell which way it
     * toggled.
     */
    fun toggle(context: Context): ConnectResult =
        if (_state.value.connected || _state.value.busy) { disconnect(context); ConnectResult.STARTED }
        else connect(context)

    /** Ask a running tunnel to restart itself. */
    fun restartIfRunning() {
        // Does nothing while IDLE or ERROR; the restart itself is up to the running service.
        if (!_state.value.connected && !_state.value.busy) return
        val serviceClass = if (_state.value.mode == CoreMode.VPN) PrimeVpnService::class.java else PrimeProxyService::class.java
        runCatching { appContext.startService(Intent(appContext, serviceClass).setAction(TunnelActions.ACTION_RESTART)) }
    }

    // endregion

    // region startup / boot

    private var didStartup = false

    /** Runs once: removes a tunnel left from a previous run, then handles auto-start. */
    fun startup(context: Context) {
        // Once per process, whichever caller reaches it first.
        if (didStartup) return
        didStartup = true
        val app = context.applicationContext
        monitorScope.launch {
            // If awaiting a store fails, its current snapshot is used instead.
            val settings = runCatching { SettingsStore.await() }.getOrElse { SettingsStore.current }
            val data = runCatching { PrimeStore.await() }.getOrElse { PrimeStore.current }

            // A tunnel marked as managed while this process is idle and has no running core was
            // left behind by an earlier run; tear it down.
            if (hasManagedTunnel() && _state.value.status == Status.IDLE && !XrayCore.isRunning()) {
                // Both services are stopped because the marker is not consulted here for which one
                // was running.
                runCatching { app.stopService(Intent(app, PrimeVpnService::class.java)) }
                runCatching { app.stopService(Intent(app, PrimeProxyService::class.java)) }
                runCatching { XrayCore.stop() }
                clearManagedTunnel()
                LogBus.warn("Снят туннель, оставшийся с прошлого запуска")
                // The user message follows the log entry after a short pause.
                delay(900)
                MessageBus.post("Снят туннель, оставшийся с прошлого запуска")
            }

            // Auto-start needs the start-on-boot flag, an active profile and, in VPN mode, VPN consent.
            if (settings.startOnBoot) {
                // Without an active profile, auto-start is skipped silently.
                data.findProfile(data.activeProfileId) ?: return@launch
                if (settings.coreMode == CoreMode.VPN && !VpnController.isPrepared(app)) {
                    LogBus.warn("Автозапуск пропущен: разрешение VPN не выдано")
                    return@launch
                }
                // The permission check is skipped because VPN consent was already checked just
                // above.
                connect(app, skipPermissionCheck = true)
            }
        }
    }

    // endregion

    // region service callbacks

    // Marks a tunnel started by this app, so a later run can find one left behind.
    private const val PREFS_NAME = "prime_tunnel"
    private const val KEY_MANAGED = "tunnel.managed.active"
    private const val KEY_MANAGED_MODE = "tunnel.managed.mode"
    /**
     * Null until init, and then every marker read or write is a no-op.
     */
    private var prefs: SharedPreferences? = null

    /**
     * Comparing with true turns a missing prefs object into false.
     */
    internal fun hasManagedTunnel(): Boolean = prefs?.getBoolean(KEY_MANAGED, false) == true

    private fun markManagedTunnel(mode: CoreMode) {
        // apply writes in the background; the mode is stored alongside the flag.
        prefs?.edit()?.putBoolean(KEY_MANAGED, true)?.putString(KEY_MANAGED_MODE, mode.name)?.apply()
    }

    internal fun clearManagedTunnel() {
        prefs?.edit()?.putBoolean(KEY_MANAGED, false)?.remove(KEY_MANAGED_MODE)?.apply()
    }

    /**
     * Unlike connect, this leaves the traffic counters and startedAt as they are.
     */
    fun onConnecting(profile: Profile, mode: CoreMode) {
        _state.value = _state.value.copy(
            status = Status.CONNECTING, mode = mode, profileId = profile.id,
            profileName = profile.locationLabel, error = null,
        )
    }

    /**
     * Order: mark CONNECTED with a fresh start time and zeroed counters, persist the marker, show
     * the notification, then start sampling.
     */
    fun onStarted(profile: Profile, mode: CoreMode, logFile: File?) {
        _state.value = _state.value.copy(
            status = Status.CONNECTED, mode = mode, profileId = profile.id,
            profileName = profile.locationLabel, startedAt = System.currentTimeMillis(),
            uplink = 0, downlink = 0, upSpeed = 0, downSpeed = 0, error = null,
        )
        markManagedTunnel(mode)
        Notifications.update(appContext, "Подключено", profile.locationLabel, true)
        startMonitors(logFile)
        Telemetry.event("vpn_connect", mapOf("mode" to mode.name.lowercase()))
    }

    /**
     * Final uplink and downlink totals and the profile fields stay in the state; only the speeds
     * and start time are reset.
     */
    fun onStopped() {
        stopMonitors()
        clearManagedTunnel()
        _state.value = _state.value.copy(status = Status.IDLE, startedAt = 0, upSpeed = 0, downSpeed = 0)
        Notifications.cancelTunnel(appContext)
        Telemetry.event("vpn_disconnect")
    }

    /**
     * Keeps the last traffic totals but zeroes the speeds; the message is kept in state.error
     * until the next connect.
     */
    fun onError(message: String) {
        stopMonitors()
        clearManagedTunnel()
        _state.value = _state.value.copy(status = Status.ERROR, upSpeed = 0, downSpeed = 0, error = message)
        LogBus.error(message)
        Notifications.alert(appContext, "Не удалось подключиться", message)
        Notifications.cancelTunnel(appContext)
    }

    // endregion

    // region monitors

    /** Samples traffic counters once a second and polls the core's log file. */
    private fun startMonitors(logFile: File?) {
        // Cancels any previous sampler so that only one loop ever writes the counters.
        monitorJob?.cancel()
        monitorJob = monitorScope.launch {
            // With no log file, there is no tailer and the loop only samples traffic.
            val tailer = logFile?.let { XrayCore.LogTailer(it) }
            // The first sample is measured against zero, so its speed is the whole total over the
            // elapsed time.
            var lastUp = 0L
            var lastDown = 0L
            var lastAt = System.currentTimeMillis()
            // Counts samples to pace notification updates.
            var tick = 0L

            while (isActive) {
                delay(1000)
                tailer?.poll()
                val (up, down) = XrayCore.sampleTraffic()
                val now = System.currentTimeMillis()
                // Elapsed milliseconds are clamped to at least 1 so the division never uses zero;
                // for example, 1,000,000 to 1,500,000 bytes over 1000 ms gives 500,000 per second.
                val seconds = (now - lastAt).coerceAtLeast(1L) / 1000.0
                // A counter that goes down, for example after a core restart, yields 0 rather than
                // a negative speed.
                val upSpeed = ((up - lastUp) / seconds).coerceAtLeast(0.0).toLong()
                val downSpeed = ((down - lastDown) / seconds).coerceAtLeast(0.0).toLong()
                lastUp = up
                lastDown = down
                lastAt = now
                // Atomic, so a stop or failure written meanwhile is not overwritten with CONNECTED.
                _state.update { it.copy(uplink = up, downlink = down, upSpeed = upSpeed, downSpeed = downSpeed) }

                // Refresh the foreground notification every 5 ticks.
                tick += 1
                // With a delay of about one second per loop, the notification refreshes roughly
                // every five seconds, and only while the state is still CONNECTED.
                if (tick % 5 == 0L && _state.value.connected) {
                    Notifications.update(
                        appContext, "Подключено",
                        "${_state.value.profileName} · ↑${Formatters.bytes(up)} ↓${Formatters.bytes(down)}", true,
                    )
                }
            }
        }
    }

    /**
     * Clearing the reference lets a later startMonitors start fresh.
     */
    private fun stopMonitors() {
        monitorJob?.cancel()
        monitorJob = null
    }

    // endregion
}
