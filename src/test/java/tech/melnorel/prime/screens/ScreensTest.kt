/*
 * Drives MainActivity and SmartHowActivity under Robolectric through Compose semantics: each test
 * seeds PrimeStore with one subscription and its profiles, launches the activity, clicks nodes by
 * visible label and reads the screen texts after running the main looper. Loopback ServerSockets
 * give locations that answer a ping, and a port closed right after binding gives one that does
 * not. Every launched controller and opened socket is kept in a list so teardown can destroy and
 * close them, drain the main looper and put settings and the core back to VPN mode and idle.
 */
package tech.melnorel.prime.screens

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import java.net.InetAddress
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowVpnService
import tech.melnorel.prime.BuildConfig
import tech.melnorel.prime.MainActivity
import tech.melnorel.prime.SmartHowActivity
import tech.melnorel.prime.data.PrimeStore
import tech.melnorel.prime.data.SettingsStore
import tech.melnorel.prime.data.model.CoreMode
import tech.melnorel.prime.data.model.PrimeData
import tech.melnorel.prime.data.model.Profile
import tech.melnorel.prime.data.model.Subscription
import tech.melnorel.prime.composeRoots
import tech.melnorel.prime.runMainLooper
import tech.melnorel.prime.screenTexts
import tech.melnorel.prime.service.CoreRuntime
import tech.melnorel.prime.service.PrimeProxyService
import tech.melnorel.prime.service.goOnline
import tech.melnorel.prime.service.nextStartedService
import tech.melnorel.prime.ui.components.SplashMarker

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    /**
     * Listeners opened by listening(); they must stay open while the test pings and are closed in
     * tearDown.
     */
    private val sockets = mutableListOf<ServerSocket>()
    /**
     * Every controller built here, including the one for SmartHowActivity, so tearDown can pause,
     * stop and destroy it.
     */
    private val activities = mutableListOf<ActivityController<*>>()

    @Before
    fun setUp() {
        // Animations off, as on a test device: the connect button's endless ones then stand still
        // instead of asking for frames for ever, and the splash is already seen.
        val app = RuntimeEnvironment.getApplication()
        Settings.Global.putFloat(app.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        SplashMarker.markSeen(app)
    }

    @After
    fun tearDown() {
        // All left on the main looper runs before Robolectric drops it: Compose's dispatcher, once
        // it has lost a task that way, never runs again, and later screens would not update.
        activities.forEach { it.pause().stop().destroy() }
        val looper = shadowOf(Looper.getMainLooper())
        // Twenty drains with short sleeps between them give work posted from other threads during
        // a drain the chance to land and run as well.
        repeat(20) { looper.runToEndOfTasks(); Thread.sleep(10) }
        sockets.forEach { it.close() }
        // Settings and core state outlive the test, so a test that switched to proxy mode or left
        // the core running would otherwise carry that into the next one.
        runBlocking { SettingsStore.update { it.copy(coreMode = CoreMode.VPN) } }
        if (CoreRuntime.state.value.status != CoreRuntime.Status.IDLE) CoreRuntime.onStopped()
    }

    @Test
    fun eachScreenOpensFromRoot() {
        seed(location("de", "🇩🇪 Германия", 1), active = "de")
        val main = launch(null)
        val home = screenTexts(main.get())
        assertTrue(home.toString(), "Не подключено" in home && "Германия" in home)

        // The smart-connect link opens its own page, which explains the pick.
        click(main.get(), "Как это работает")
        // Robolectric only records the started activity, so the test checks its class and then
        // builds SmartHowActivity from that recorded intent itself.
        val started = shadowOf(main.get()).nextStartedActivity
        assertEquals(SmartHowActivity::class.java.name, started.component?.className)
        val how = Robolectric.buildActivity(SmartHowActivity::class.java, started).setup().also { activities += it }.get()
        runMainLooper(500)
        assertTrue(screenTexts(how).toString(), "Как выбирается локация" in screenTexts(how))

        click(main.get(), "Германия")
        assertTrue("Поиск локации" in screenTexts(main.get()))

        // newIntent with the about tab switches the running activity's tab instead of launching a
        // new one.
        main.newIntent(Intent(main.get(), MainActivity::class.java).putExtra(MainActivity.EXTRA_TAB, "about"))
        runMainLooper(500)
        assertTrue(BuildConfig.VERSION_NAME in screenTexts(main.get()))
        click(main.get(), "Лицензии открытого ПО")
        assertTrue("Xray-core" in screenTexts(main.get()))
        click(main.get(), "Apache License 2.0")
        // any, since the license text sits inside a longer text node rather than being one on its
        // own.
        assertTrue(screenTexts(main.get()).any { "TERMS AND CONDITIONS FOR USE" in it })
    }

    @Test
    fun serversPingAllAndSelect() {
        // Port 0 picks a free port, which is closed at once and only its number kept, so the fi
        // location points at a port with nothing listening and its ping is expected to come back
        // negative.
        val dead = ServerSocket(0).run { close(); localPort }
        seed(listening("de", "Германия"), listening("nl", "Нидерланды"), location("fi", "Финляндия", dead))
        val main = launch("servers")

        click(main.get(), "Проверить задержку")
        // A positive pingAt marks a profile as checked whatever the result, so this waits for
        // every location including the dead one.
        waitFor { PrimeStore.current.profiles.all { it.pingAt > 0 } }
        val ping = PrimeStore.current.profiles.associate { it.id to it.pingMs }
        assertTrue(ping.toString(), ping.getValue("de") >= 0 && ping.getValue("nl") >= 0 && ping.getValue("fi") < 0)
        waitFor { "нет ответа" in screenTexts(main.get()) }

        click(main.get(), "Нидерланды")
        // Waits for both the store's active id and the screen's label, since the selection is
        // saved and shown separately.
        waitFor { PrimeStore.current.activeProfileId == "nl" && "Выбрана" in screenTexts(main.get()) }
    }

    @Test
    fun homeButtonAsksVpnConsentThenConnectsInProxyMode() {
        seed(listening("de", "Германия"), active = "de")
        // A non-null prepare result means VPN consent is still missing, so the first tap must only
        // start the consent activity and leave the core IDLE.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.PREPARE"))
        val main = launch(null)

        click(main.get(), "Подключить")
        assertNotNull(shadowOf(main.get()).nextStartedActivityForResult)
        assertEquals(CoreRuntime.Status.IDLE, CoreRuntime.state.value.status)

        goOnline()
        runBlocking { SettingsStore.update { it.copy(coreMode = CoreMode.PROXY) } }
        // The settings update is awaited so the second tap already sees proxy mode, which needs no
        // consent.
        waitFor { SettingsStore.current.coreMode == CoreMode.PROXY }
        click(main.get(), "Подключить")
        // The start is only recorded; building the service from that intent and sending a start
        // command is what runs it, and destroy stops it at the end.
        val service = nextStartedService()!!
        assertEquals(PrimeProxyService::class.java.name, service.component?.className)
        val proxy = Robolectric.buildService(PrimeProxyService::class.java, service).create().startCommand(0, 1)
        waitFor { "Подключено" in screenTexts(main.get()) }
        proxy.destroy()
    }

    /**
     * Every location shares the subscription id "sub" and the loopback address; only the port and
     * the id in the fragment differ.
     */
    private fun location(id: String, name: String, port: Int) = Profile(
        id = id, name = name, subscriptionId = "sub", protocol = "vless", address = "127.0.0.1", port = port,
        link = "vless://0b6a5d1e-8d7c-4a3f-9f2e-5c4b3a291807@127.0.0.1:$port?encryption=none&security=none&type=tcp#$id",
    )

    /** A location served by a local listener, which takes TCP connections without accepting them. */
    private fun listening(id: String, name: String): Profile {
        // With a backlog of 50 the system completes TCP handshakes without accept ever being
        // called, so a ping that only opens a connection succeeds.
        val server = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1")).also { sockets += it }
        return location(id, name, server.localPort)
    }

    /**
     * Waits for the store to load, then replaces its whole content with one subscription whose id
     * matches the profiles' subscriptionId, plus the given active id.
     */
    private fun seed(vararg profiles: Profile, active: String? = null) = runBlocking {
        PrimeStore.await()
        PrimeStore.replaceAll(
            PrimeData(listOf(Subscription("sub", "MELNOREL Prime", "https://sub.melnorel.tech/s")), profiles.toList(), active),
        )
    }

    private fun launch(tab: String?): ActivityController<MainActivity> {
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        if (tab != null) intent.putExtra(MainActivity.EXTRA_TAB, tab)
        // setup runs create, start and resume; a second of main-looper time lets the first
        // composition and data settle before the test reads the screen.
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { activities += it; runMainLooper(1_000) }
    }

    private fun waitFor(condition: () -> Boolean) {
        // Up to 100 rounds of 100 ms, about 10 s, checking before each round; the final assert
        // turns a condition still false into a failure.
        repeat(100) { if (condition()) return; runMainLooper(100) }
        assertTrue("condition not met", condition())
    }

    /** Clicks the first clickable element whose merged texts or descriptions include [label]. */
    private fun click(activity: Activity, label: String) {
        // A node's labels are its texts followed by its content descriptions.
        fun labels(n: SemanticsNode) = n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
        // Merged semantics put a clickable row's child texts on the row itself, so the label finds
        // the clickable node; first throws if no node matches.
        val node = composeRoots(activity.window.decorView).flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }
            .first { SemanticsActions.OnClick in it.config && label in labels(it) }
        // The click action is invoked directly instead of through a touch, then the main looper
        // runs so the screen reacts.
        node.config[SemanticsActions.OnClick].action!!.invoke()
        runMainLooper(500)
    }
}
