/*
 * Connects the screens to app-wide singletons: most public flows re-expose the stores' and core's
 * StateFlows, and the private flows hold only ping, smart-connect and speed-test progress. Each
 * action is launched in viewModelScope and usually awaits settings first. Smart connect runs in
 * order: ping every non-custom-JSON profile, keep those that answered, speed-test the lowest-ping
 * few one at a time, pick the best score, select it, then connect or restart the tunnel. Each
 * `_smart` change that needs a notification is followed by `postSmartNotification`. Duplicate
 * smart connects and speed tests are blocked by checking both the stored Job and the state's
 * running flag.
 */
package tech.melnorel.prime.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import tech.melnorel.prime.MessageBus
import tech.melnorel.prime.core.GeoAssets
import tech.melnorel.prime.core.LogBus
import tech.melnorel.prime.core.XrayCore
import tech.melnorel.prime.data.PrimeStore
import tech.melnorel.prime.data.SettingsStore
import tech.melnorel.prime.data.SubscriptionRepository
import tech.melnorel.prime.data.model.NodeNaming
import tech.melnorel.prime.data.model.PrimeData
import tech.melnorel.prime.data.model.PrimeSettings
import tech.melnorel.prime.data.model.Profile
import tech.melnorel.prime.data.model.Subscription
import tech.melnorel.prime.data.model.countryCode
import tech.melnorel.prime.data.model.locationLabel
import tech.melnorel.prime.service.CoreRuntime
import tech.melnorel.prime.service.Notifications
import tech.melnorel.prime.util.Formatters

/**
 * Главная ViewModel: хранит состояние экранов и запускает действия.
 * Само подключение ведёт CoreRuntime.
 */
class PrimeViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * The same Application passed to the constructor, kept as a field so CoreRuntime, the
     * repository, GeoAssets and Notifications calls can take it directly.
     */
    internal val app: Application = application

    /**
     * Each property is assigned the singleton's own StateFlow object, so every ViewModel instance
     * sees the same values and keeps no separate copy.
     */
    val data: StateFlow<PrimeData> = PrimeStore.data
    val settings: StateFlow<PrimeSettings> = SettingsStore.settings
    val runtime: StateFlow<CoreRuntime.State> = CoreRuntime.state
    val logs: StateFlow<List<LogBus.Entry>> = LogBus.entries
    val syncing: StateFlow<Set<String>> = SubscriptionRepository.syncing
    val version: StateFlow<String> = XrayCore.version
    val geo: StateFlow<GeoAssets.State> = GeoAssets.state

    /** id профилей, для которых сейчас идёт пинг. */
    internal val _pinging = MutableStateFlow<Set<String>>(emptySet())
    /**
     * An id is added only after a `pingGate` permit is taken, so a profile still waiting for a
     * permit is not in the set yet.
     */
    val pinging = _pinging.asStateFlow()

    /** Не запускать параллельно несколько «проверить все». */
    private val _pingingAll = MutableStateFlow(false)
    /**
     * `viewModelScope` runs on `Dispatchers.Main.immediate`, so a call from the main thread sets
     * this flag before `pingAll()` returns, and a second tap sees it at the guard.
     */
    val pingingAll = _pingingAll.asStateFlow()

    internal val _smart = MutableStateFlow(SmartConnectState())
    val smart = _smart.asStateFlow()
    /**
     * Checked together with `_smart.value.running` so a second request is ignored while the first
     * job is active.
     */
    private var smartJob: Job? = null

    internal val _speedTest = MutableStateFlow(SpeedTestState())
    val speedTest = _speedTest.asStateFlow()
    private var speedJob: Job? = null

    fun connect(): CoreRuntime.ConnectResult = CoreRuntime.connect(app)
    fun disconnect() = CoreRuntime.disconnect(app)
    fun toggle(): CoreRuntime.ConnectResult = CoreRuntime.toggle(app)

    /** После получения разрешения от системного диалога VPN подключаемся сразу. */
    fun connectWithPermission() {
        CoreRuntime.connect(app, true)
    }

    fun selectProfile(id: String) {
        viewModelScope.launch { selectProfileCoroutine(id) }
    }

    fun deleteProfile(profile: Profile) {
        viewModelScope.launch { PrimeStore.deleteProfile(profile.id) }
    }

    /** Однократный пинг под общим гейтом. Результат — в каждом профиле (pingMs). */
    fun ping(profile: Profile) {
        viewModelScope.launch {
            // All single pings share the four-permit gate, so a burst of taps runs at most four at
            // once and the rest suspend here.
            pingGate.withPermit {
                _pinging.value = _pinging.value + profile.id
                try {
                    val s = SettingsStore.await()
                    // The measurement runs on the IO dispatcher. The stored value may be negative;
                    // smart connect treats a negative ping as "no answer".
                    val ms = withContext(Dispatchers.IO) { pingDelay(profile, s) }
                    PrimeStore.setPing(profile.id, ms)
                } finally {
                    // Removal sits in `finally`, so the spinner clears even when the ping throws
                    // or the scope is cancelled.
                    _pinging.value = _pinging.value - profile.id
                }
            }
        }
    }

    /** Проверить все локации (кроме json-профилей) параллельно, с ограничением гейтом. */
    fun pingAll() {
        if (_pingingAll.value) return
        viewModelScope.launch {
            _pingingAll.value = true
            try {
                val s = SettingsStore.await()
                // Profiles are excluded by `protocol == "json"` here, while `smartConnect`
                // excludes by `isCustomJson`.
                val profiles = PrimeStore.current.profiles.filter { it.protocol != "json" }
                // Returns only when every child ping has ended, so the flag is cleared after the
                // last one. If one ping throws, the others are cancelled.
                pingAll(profiles, s)
            } finally {
                _pingingAll.value = false
            }
        }
    }

    /**
     * Declared after the methods that use it, but it is only read inside launched coroutines,
     * which start after construction finishes.
     */
    internal val pingGate = Semaphore(4)

    /**
     * Автоматически выбирает «лучшую» локацию: пингует все, берёт несколько с лучшим
     * пингом и измеряет их скорость. Итог считается по scoreOf — скорость с учётом ping,
     * а не «быстрейший ping». Затем подключается или перезапускает туннель.
     * Текущая стадия дублируется в системное уведомление.
     */
    fun smartConnect(onNeedsPermission: () -> Unit = {}) {
        // Either signal is enough to ignore the call, so a job that has just finished but whose
        // state still reads running also blocks a restart.
        if (smartJob?.isActive == true || _smart.value.running) return
        smartJob = viewModelScope.launch {
            val s = SettingsStore.await()
            val profiles = PrimeStore.current.profiles.filter { !it.isCustomJson }
            if (profiles.isEmpty()) {
                // With no profiles, the job ends in FAILED before any ping, and the notification
                // shows the final message rather than progress.
                _smart.value = SmartConnectState(stage = SmartStage.FAILED, message = "Локаций пока нет")
                postSmartNotification(false)
                return@launch
            }
            try {
                _smart.value = SmartConnectState(stage = SmartStage.PING, total = profiles.size)
                postSmartNotification(true)

                val measured = pingForSmart(profiles, s)
                // Profiles whose ping is negative did not answer and are not considered further.
                val alive = measured.filter { it.pingMs >= 0 }
                if (alive.isEmpty()) {
                    _smart.value = SmartConnectState(
                        stage = SmartStage.FAILED, message = "Ни одна локация не отвечает"
                    )
                    postSmartNotification(false)
                    return@launch
                }

                // The candidate count is clamped to 1..20, so a setting of 0 gives 1 and 50 gives
                // 20. With pings 80, 40 and 120 and a limit of 2, the candidates are 40 then 80.
                val candidates = alive.sortedBy { it.pingMs }.take(s.smartConnectCandidates.coerceIn(1, 20))
                val speeded = mutableListOf<Pair<Profile, XrayCore.SpeedResult>>()
                // Speed tests run one at a time. `done` is the zero-based index of the profile
                // being tested, and the notification shows it as index + 1.
                candidates.forEachIndexed { index, profile ->
                    _smart.value = _smart.value.copy(
                        stage = SmartStage.SPEED,
                        done = index,
                        total = candidates.size,
                        location = profile.locationLabel,
                        countryCode = profile.countryCode,
                    )
                    postSmartNotification(true)
                    val result = withContext(Dispatchers.IO) { smartConnectSpeed(profile, s) }
                    // The measured Mbps is stored even when the test did not report `ok`.
                    PrimeStore.setSpeed(profile.id, result.mbps)
                    speeded += profile to result
                }

                // Score example: ping 40 ms at 50 Mbps gives 50/1.133 ≈ 44.1; ping 200 ms at 80
                // Mbps gives 80/1.667 = 48.0, so the slower-ping node wins. If every score is 0,
                // `maxByOrNull` keeps the first candidate, which has the lowest ping.
                val best = speeded.maxByOrNull { (profile, speed) ->
                    scoreOf(profile.pingMs, speed.mbps)
                } ?: speeded.first()
                PrimeStore.selectProfile(best.first.id)
                // The speed appears in the message only when the test succeeded; otherwise it
                // shows the location and ping alone.
                val message = if (best.second.ok) "${best.first.locationLabel} · ${Formatters.ping(best.first.pingMs)} · ${Formatters.mbit(best.second.mbps)}"
                else "${best.first.locationLabel} · ${Formatters.ping(best.first.pingMs)}"
                _smart.value = SmartConnectState(
                    stage = SmartStage.DONE,
                    done = candidates.size,
                    total = candidates.size,
                    location = best.first.locationLabel,
                    message = message,
                    selectedId = best.first.id,
                    pingMs = best.first.pingMs,
                    mbps = best.second.mbps,
                    countryCode = best.first.countryCode,
                )
                postSmartNotification(false)

                // A new connection starts only when the core is neither connected nor busy.
                // Otherwise `restartIfRunning` is asked to pick up the newly selected profile.
                if (!CoreRuntime.state.value.connected && !CoreRuntime.state.value.busy) {
                    // The caller's callback runs only when the system VPN permission is still
                    // required. `connectWithPermission` then finishes the connection.
                    if (connect() == CoreRuntime.ConnectResult.NEEDS_VPN_PERMISSION) onNeedsPermission()
                } else {
                    CoreRuntime.restartIfRunning()
                }
            } catch (t: Throwable) {
                // Any failure during pinging, testing or connecting ends in FAILED, and the
                // exception message is shown when it has one.
                _smart.value = SmartConnectState(
                    stage = SmartStage.FAILED,
                    message = t.message ?: "Не удалось подобрать локацию",
                )
                postSmartNotification(false)
            }
        }
    }

    fun resetSmartConnect() {
        // A finished or failed result can be cleared back to IDLE, but a run in progress is left
        // alone.
        if (!_smart.value.running) _smart.value = SmartConnectState()
    }

    /** Дублирует стадию автоподбора в шторку. ongoing=true показывает прогресс, false — итог. */
    internal fun postSmartNotification(ongoing: Boolean) {
        // The state is read once, so the title, text and progress all come from the same snapshot.
        val s = _smart.value
        val title: String
        val text: String
        val progress: Int?
        when (s.stage) {
            SmartStage.PING -> {
                title = "Умное подключение"
                text = "Проверяем задержку · ${s.done} из ${s.total}"
                // Progress is a whole percentage: 3 of 12 pinged gives 25. A total of 0 gives 0 to
                // avoid dividing by zero.
                progress = if (s.total > 0) s.done * 100 / s.total else 0
            }
            SmartStage.SPEED -> {
                title = "Умное подключение"
                // The profile under test is shown as done + 1, capped at the total: the first of
                // three reads "1 из 3" at 33%.
                text = "Тестируем скорость · ${(s.done + 1).coerceAtMost(s.total)} из ${s.total}" +
                    if (s.location.isNullOrBlank()) "" else " · ${s.location}"
                progress = if (s.total > 0) (s.done + 1).coerceAtMost(s.total) * 100 / s.total else 0
            }
            SmartStage.DONE -> {
                title = "Готово! Лучший сервер выбран"
                text = s.message.ifBlank { s.location }
                progress = null
            }
            SmartStage.FAILED -> {
                title = "Умное подключение"
                text = s.message.ifBlank { "Не удалось подобрать локацию" }
                progress = null
            }
            // IDLE posts nothing and leaves any existing notification as it is.
            SmartStage.IDLE -> return
        }
        Notifications.updateSmart(app, title, text, NodeNaming.emojiFlag(s.countryCode), progress, ongoing)
    }

    /**
     * Пингует все профили для автоподбора и возвращает копии с заполненным pingMs
     * и временем замера; профили без результата отбрасываются.
     */
    private suspend fun pingForSmart(profiles: List<Profile>, settings: PrimeSettings): List<Profile> {
        // The result map and the counter are shared with the child coroutines that `launchAll`
        // starts in parallel, hence the concurrent types.
        val results = ConcurrentHashMap<String, Long>()
        val done = AtomicInteger(0)
        // `coroutineScope` returns only after every launched child has finished, so `results` is
        // complete when it is read below.
        coroutineScope { PingForSmartScope(profiles, this@PrimeViewModel, results, done, settings).launchAll(this) }
        // Keeps the input order of profiles and drops any id with no recorded result. The returned
        // items are copies; the stored profiles get their ping from PingForSmartScope.
        return profiles.mapNotNull { p ->
            val ms = results[p.id] ?: return@mapNotNull null
            // Every returned copy gets its `pingAt` from the moment this list is built, not from
            // when its ping finished.
            p.copy(pingMs = ms, pingAt = System.currentTimeMillis())
        }
    }

    /**
     * Оценка для автоподбора: чем выше — тем лучше. Скорость, «охлаждённая» пингом:
     * mbps / (1 + pingMs/300), пинг берётся не меньше 1 мс. Без скорости оценка 0.
     */
    private fun scoreOf(pingMs: Long, mbps: Double): Double {
        // Without a measured speed the score is 0, whatever the ping.
        if (mbps <= 0.0) return 0.0
        // The minimum of 1 ms keeps a zero or negative ping from raising the score above the raw
        // speed.
        val ping = pingMs.coerceAtLeast(1)
        return mbps / (1.0 + ping / 300.0)
    }

    fun runSpeedTest() {
        if (speedJob?.isActive == true || _speedTest.value.running) return
        // The speed test always measures the currently active profile. A missing or stale active
        // id produces FAILED without starting a job.
        val profile = PrimeStore.current.findProfile(PrimeStore.current.activeProfileId)
        if (profile == null) {
            _speedTest.value = SpeedTestState(stage = SpeedStage.FAILED, message = "Сначала выберите локацию")
            return
        }
        speedJob = viewModelScope.launch { runSpeedTestCoroutine(profile) }
    }

    fun resetSpeedTest() {
        if (!_speedTest.value.running) _speedTest.value = SpeedTestState()
    }

    // --- подписки ----------------------------------------------------------

    fun addSubscription(url: String, name: String?, onDone: (Boolean) -> Unit = {}) {
        viewModelScope.launch {
            val s = SettingsStore.await()
            // The success message counts the profiles now stored under the new subscription id.
            // `onDone` runs after the message is posted, with the result's success flag.
            SubscriptionRepository.add(app, url, name, s)
                .onSuccess { sub ->
                    MessageBus.post("Подписка MELNOREL Prime добавлена (${PrimeStore.current.profilesOf(sub.id).size} локаций)")
                }
                .onFailure { MessageBus.post(it.message ?: "Не удалось добавить подписку") }
                .also { onDone(it.isSuccess) }
        }
    }

    fun refreshSubscription(id: String) {
        viewModelScope.launch {
            val s = SettingsStore.await()
            SubscriptionRepository.refresh(app, id, s)
                .onSuccess { MessageBus.post("Обновлено $it локаций") }
                .onFailure { MessageBus.post(it.message ?: "Не удалось обновить") }
        }
    }

    fun refreshAllSubscriptions() {
        viewModelScope.launch {
            val s = SettingsStore.await()
            // `n` is whatever count `refreshAll` returns, and 0 produces the "nothing to refresh"
            // message.
            val n = SubscriptionRepository.refreshAll(app, s)
            MessageBus.post(if (n == 0) "Обновлять нечего" else "Обновлено: $n")
        }
    }

    fun setSubscriptionEnabled(subscription: Subscription, enabled: Boolean) {
        viewModelScope.launch { setSubscriptionEnabledCoroutine(subscription, enabled) }
    }

    fun setSubscriptionAutoUpdate(subscription: Subscription, enabled: Boolean) {
        viewModelScope.launch { setSubscriptionAutoUpdateCoroutine(subscription, enabled) }
    }

    fun deleteSubscription(id: String) {
        viewModelScope.launch {
            PrimeStore.deleteSubscription(id)
            MessageBus.post("Подписка удалена")
        }
    }

    fun checkGeoUpdates() {
        viewModelScope.launch { GeoAssets.refresh(app) }
    }

    // --- настройки ---------------------------------------------------------

    /**
     * @param restartTunnel перезапустить активный туннель после изменения настроек.
     */
    fun updateSettings(restartTunnel: Boolean = false, transform: (PrimeSettings) -> PrimeSettings) {
        // The transform receives the current settings and returns the replacement. The tunnel is
        // restarted only when `restartTunnel` is true.
        viewModelScope.launch { updateSettingsAndRestart(transform, restartTunnel) }
    }

    fun resetSettings() {
        viewModelScope.launch { ResetSettingsAction().run() }
    }

    fun previewConfig() {
        viewModelScope.launch { PreviewConfigAction().run() }
    }

    /** Очистить журнал ядра. */
    fun clearLogs() = LogBus.clear()

    /** Возвращает снимок трафика ядра. */
    fun trafficSnapshot(): String = XrayCore.trafficSnapshot()
}
