package tech.melnorel.prime.ui

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.Collections
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tech.melnorel.prime.MessageBus
import tech.melnorel.prime.core.LogBus
import tech.melnorel.prime.service.freePort
import tech.melnorel.prime.service.goOnline
import tech.melnorel.prime.data.PrimeStore
import tech.melnorel.prime.data.SettingsStore
import tech.melnorel.prime.data.model.CoreMode
import tech.melnorel.prime.data.model.PrimeData
import tech.melnorel.prime.data.model.PrimeSettings
import tech.melnorel.prime.data.model.Profile
import tech.melnorel.prime.data.model.Subscription
import tech.melnorel.prime.data.model.ThemeMode
import tech.melnorel.prime.data.model.locationLabel
import tech.melnorel.prime.runMainLooper
import tech.melnorel.prime.service.CoreRuntime

/** The view model's jobs against locations served by local listeners and the stand-in core. */
@RunWith(RobolectricTestRunner::class)
class PrimeViewModelTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Listeners opened by listening(), closed in tearDown so their ports are released.
     */
    private val sockets = mutableListOf<ServerSocket>()
    /**
     * Counts /down requests over the whole test, so tests can assert how many download probes ran.
     */
    private val downloads = AtomicInteger()
    /**
     * lateinit because the /down handler reads vm, and vm is built only after the server and
     * settings are ready.
     */
    private lateinit var vm: PrimeViewModel
    private lateinit var http: HttpServer

    /** The location whose speed probe gets a fast download; the others get a slow one. */
    @Volatile private var fastLocation = ""

    @Before
    fun setUp() = runBlocking {
        http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        http.createContext("/down") { ex ->
            downloads.incrementAndGet()
            // Serves fast when the smart-connect candidate is fastLocation, or when no smart
            // connect is running. Fast is 32 × 16 384 = 524 288 bytes with no pause. Slow is 4 ×
            // 16 384 = 65 536 bytes with a 100 ms sleep after each chunk, about 400 ms in all.
            val fast = vm.smart.value.location == fastLocation || !vm.smart.value.running
            // A length of 0 makes the server send a chunked body of unknown size.
            ex.sendResponseHeaders(200, 0)
            ex.responseBody.use { out ->
                repeat(if (fast) 32 else 4) { out.write(ByteArray(16_384)); out.flush(); if (!fast) Thread.sleep(100) }
            }
        }
        http.start()
        PrimeStore.await()
        val url = "http://127.0.0.1:${http.address.port}/down"
        // Proxy mode connects without the system's VPN consent.
        SettingsStore.update { PrimeSettings(coreMode = CoreMode.PROXY, speedTestUrl = url, speedTestBytes = 256_000, speedTestTimeoutMs = 1000) }
        // Waits until current shows the new URL, so the view model is built against the updated
        // settings.
        waitFor { SettingsStore.current.speedTestUrl == url }
        vm = PrimeViewModel(app)
    }

    @After
    fun tearDown() {
        http.stop(0)
        sockets.forEach { it.close() }
        // Resets the runtime only if a test left it in a state other than IDLE.
        if (CoreRuntime.state.value.status != CoreRuntime.Status.IDLE) CoreRuntime.onStopped()
    }

    @Test
    fun smartConnectPicksBestScoreAndConnects() {
        // Three locations that take connections; fastLocation makes only Bravo's download fast.
        val locations = listOf(listening("a", "Alpha"), listening("b", "Bravo"), listening("c", "Charlie"))
        fastLocation = locations[1].locationLabel
        seed(locations, active = "a")
        goOnline()

        vm.smartConnect()
        // Stops waiting on either outcome, so a failure is reported by the next assertion, with
        // its message, instead of by the timeout.
        waitFor { vm.smart.value.stage == SmartStage.DONE || vm.smart.value.stage == SmartStage.FAILED }

        assertEquals(vm.smart.value.message, SmartStage.DONE, vm.smart.value.stage)
        assertEquals("b", vm.smart.value.selectedId)
        // One download per answering location, three in all.
        assertEquals(3, downloads.get())
        assertTrue(PrimeStore.current.profiles.all { it.pingMs >= 0 && it.pingAt > 0 })
        assertEquals("b", PrimeStore.current.activeProfileId)
        // The runtime must have reached CONNECTING for b, the location picked.
        assertEquals(CoreRuntime.Status.CONNECTING, CoreRuntime.state.value.status)
        assertEquals("b", CoreRuntime.state.value.profileId)
    }

    @Test
    fun smartConnectFailsWhenNoLocationAnswers() {
        // Both ports come from freePort() with nothing listening, so neither location answers and
        // no download runs.
        seed(listOf(location("a", "Alpha", freePort()), location("b", "Bravo", freePort())), active = "a")

        vm.smartConnect()
        // The stage check skips the moment before smart connect has started.
        waitFor { !vm.smart.value.running && vm.smart.value.stage != SmartStage.IDLE }

        assertEquals(SmartStage.FAILED, vm.smart.value.stage)
        assertEquals("Ни одна локация не отвечает", vm.smart.value.message)
        assertEquals(0, downloads.get())
        assertEquals(CoreRuntime.Status.IDLE, CoreRuntime.state.value.status)
    }

    @Test
    fun speedTestRunsPingThenDownloadAndFailsWhenLocationIsSilent() {
        // Synchronized, because the collector can append on another thread while the test thread
        // reads.
        val stages = Collections.synchronizedList(mutableListOf<SpeedStage>())
        val watch = CoroutineScope(Dispatchers.Unconfined)
        // Unconfined runs the collector on the emitting thread; a stage is added only when it
        // differs from the last one, so repeats count once.
        watch.launch { vm.speedTest.collect { if (stages.lastOrNull() != it.stage) stages += it.stage } }

        // a listens and d does not; a is active first.
        seed(listOf(listening("a", "Alpha"), location("d", "Delta", freePort())), active = "a")
        vm.runSpeedTest()
        waitFor { !vm.speedTest.value.running }
        // A state flow may pass over the short PING stage; the measured ping shows it ran.
        val seen = stages.toList()
        // The last two stages must be DOWNLOAD then DONE, and every stage seen must come from the
        // four listed.
        assertEquals(seen.toString(), listOf(SpeedStage.DOWNLOAD, SpeedStage.DONE), seen.takeLast(2))
        assertTrue(seen.toString(), listOf(SpeedStage.IDLE, SpeedStage.PING, SpeedStage.DOWNLOAD, SpeedStage.DONE).containsAll(seen))
        assertTrue(vm.speedTest.value.mbps > 0 && vm.speedTest.value.pingMs >= 0)
        assertTrue(PrimeStore.current.findProfile("a")!!.hasSpeed)

        // An address that refuses the connection moves on to the fallback mirrors.
        val refused = "http://127.0.0.1:${freePort()}/down"
        runBlocking { SettingsStore.update { it.copy(speedTestUrl = refused) } }
        waitFor { SettingsStore.current.speedTestUrl == refused }
        vm.runSpeedTest()
        waitFor { vm.speedTest.value.stage == SpeedStage.FAILED }
        assertEquals("Не удалось измерить скорость", vm.speedTest.value.message)
        assertTrue(LogBus.snapshot().any { it.message == "Тест скорости: не удалось скачать (Alpha)" })

        // Switching to d, which has no listener, fails before any download: the counter stays at
        // the first run's single request.
        runBlocking { PrimeStore.selectProfile("d") }
        vm.runSpeedTest()
        waitFor { vm.speedTest.value.stage == SpeedStage.FAILED }
        assertEquals("Локация не отвечает", vm.speedTest.value.message)
        assertEquals(1, downloads.get())

        // With no locations, runSpeedTest sets its message before returning, so it is checked
        // without waitFor.
        seed(emptyList(), active = null)
        vm.runSpeedTest()
        assertEquals("Сначала выберите локацию", vm.speedTest.value.message)
        // Cancels the collector so it does not outlive the test.
        watch.cancel()
    }

    @Test
    fun tunnelRestartsOnSelectAndSettingsOnlyWhileConnected() {
        val a = location("a", "Alpha", 1)
        seed(listOf(a, location("b", "Bravo", 2)), active = "a")
        val shadow = shadowOf(app)
        // Marks the core as running a VPN session on a, which makes later actions happen while
        // connected; clearing then drops any services started before.
        CoreRuntime.onStarted(a, CoreMode.VPN, null)
        shadow.clearStartedServices()

        vm.selectProfile("b")
        waitFor { shadow.peekNextStartedService() != null }
        assertEquals("b", PrimeStore.current.activeProfileId)
        // Changing location while connected starts the service with the restart action.
        assertEquals(RESTART, shadow.nextStartedService.action)

        // A settings change with restartTunnel set also restarts while connected.
        vm.updateSettings(restartTunnel = true) { it.copy(mtu = 1400) }
        waitFor { shadow.peekNextStartedService() != null }
        assertEquals(RESTART, shadow.nextStartedService.action)

        // Once stopped, the same two actions start no service: the store and settings are checked
        // first, then 300 ms more of looper, then the queue must be empty.
        CoreRuntime.onStopped()
        vm.selectProfile("a")
        waitFor { PrimeStore.current.activeProfileId == "a" }
        vm.updateSettings(restartTunnel = true) { it.copy(mtu = 1300) }
        waitFor { SettingsStore.current.mtu == 1300 }
        runMainLooper(300)
        assertNull(shadow.peekNextStartedService())
    }

    @Test
    fun subscriptionSwitchesChangeOnlyTheirFlagAndDisablingDropsItsLocations() {
        val sub = Subscription("s", "MELNOREL Prime", "https://sub.melnorel.tech/s")
        runBlocking { PrimeStore.replaceAll(PrimeData(listOf(sub), listOf(location("a", "Alpha", 1).copy(subscriptionId = "s")), "a")) }

        // Turning auto-update off changes only that flag. Disabling then removes s's locations and
        // clears the active id, since a belonged to s.
        vm.setSubscriptionAutoUpdate(sub, false)
        waitFor { !PrimeStore.current.subscriptions[0].autoUpdate }
        vm.setSubscriptionEnabled(sub, false)
        waitFor { !PrimeStore.current.subscriptions[0].enabled }

        assertFalse(PrimeStore.current.subscriptions[0].autoUpdate)
        assertTrue(PrimeStore.current.profiles.isEmpty())
        assertNull(PrimeStore.current.activeProfileId)

        // A selection outside the disabled subscription stays.
        val others = listOf(location("x", "Xray", 2), location("a", "Alpha", 1).copy(subscriptionId = "s"), location("b", "Bravo", 3))
        runBlocking { PrimeStore.replaceAll(PrimeData(listOf(sub), others, "b")) }
        vm.setSubscriptionEnabled(sub, false)
        waitFor { PrimeStore.current.profiles.size == 2 }
        assertEquals("b", PrimeStore.current.activeProfileId)
    }

    @Test
    fun resetSettingsRestoresDefaults() {
        // Sets values away from the defaults; after the reset the whole settings object must equal
        // PrimeSettings().
        runBlocking { SettingsStore.update { it.copy(mtu = 1280, theme = ThemeMode.LIGHT, blockAds = false) } }
        waitFor { SettingsStore.current.mtu == 1280 }

        vm.resetSettings()
        waitFor { SettingsStore.current == PrimeSettings() }
    }

    @Test
    fun previewConfigWritesConfigToLog() {
        val messages = Collections.synchronizedList(mutableListOf<String>())
        val watch = CoroutineScope(Dispatchers.Unconfined)
        watch.launch { MessageBus.messages.collect { messages += it } }

        // With no active location, preview posts a prompt and writes no config to the log.
        seed(emptyList(), active = null)
        vm.previewConfig()
        waitFor { messages.isNotEmpty() }
        assertEquals("Сначала выберите локацию", messages[0])
        assertFalse(LogBus.snapshot().any { "сгенерированная конфигурация" in it.message })

        seed(listOf(location("a", "Alpha", 443)), active = "a")
        vm.previewConfig()
        waitFor { messages.size == 2 }
        assertEquals("Конфигурация записана в журнал", messages[1])
        // Keeps only the lines from the header on, so earlier log entries cannot pass the check.
        val log = LogBus.snapshot().map { it.message }.dropWhile { "сгенерированная конфигурация" !in it }
        assertTrue(log.toString(), log.any { "\"outbounds\"" in it } && log.any { "\"vless\"" in it })
        watch.cancel()
    }

    private fun location(id: String, name: String, port: Int) = Profile(
        id = id, name = name, protocol = "vless", address = "127.0.0.1", port = port,
        link = "vless://0b6a5d1e-8d7c-4a3f-9f2e-5c4b3a291807@127.0.0.1:$port?encryption=none&security=none&type=tcp#$id",
    )

    /** A location whose server takes TCP connections (into the backlog) without accepting them. */
    private fun listening(id: String, name: String) =
        location(id, name, ServerSocket(0, 50, InetAddress.getByName("127.0.0.1")).also { sockets += it }.localPort)


    /**
     * Replaces all stored data; other PrimeData fields keep their defaults.
     */
    private fun seed(profiles: List<Profile>, active: String?) = runBlocking {
        PrimeStore.replaceAll(PrimeData(profiles = profiles, activeProfileId = active))
    }

    /** Runs the main looper until [condition] holds, for at most 20 s (NetworkMonitor polls every 5 s). */
    private fun waitFor(condition: () -> Boolean) {
        // Gives up after 20 s of looper time.
        val end = System.currentTimeMillis() + 20_000
        while (!condition() && System.currentTimeMillis() < end) runMainLooper(100)
        // Checks once more after the loop, so a condition met in the last slice still passes.
        assertTrue("condition not met", condition())
    }

    private companion object {
        /**
         * The service action the test expects for a tunnel restart.
         */
        const val RESTART = "tech.melnorel.prime.action.TUNNEL_RESTART"
    }
}
