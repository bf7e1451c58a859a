/*
 * Runs full connect, traffic and disconnect cycles in proxy and VPN mode through CoreRuntime and
 * the tunnel services, with a loopback HTTP server as the site reached through the tunnel.
 * CoreRuntime.connect only records a service start, so the test builds the service from that
 * intent, hands it each later command with rising start ids and waits for CoreRuntime's state to
 * follow. Teardown stops the web server, XrayCore and CoreRuntime so no port or running core
 * carries into the next test.
 */
package tech.melnorel.prime.service

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import org.robolectric.RuntimeEnvironment
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService
import tech.melnorel.prime.core.XrayCore
import tech.melnorel.prime.data.model.CoreMode

/** Connect and disconnect through CoreRuntime, the tunnel services and the core stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class])
class TunnelTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private val state get() = CoreRuntime.state.value
    /**
     * JUnit makes a new instance for each test, so every test gets its own server on a fresh port.
     */
    private val web = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val body = "hello through the tunnel".toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
    }

    @Before
    fun setUp() {
        web.start()
        goOnline()
    }

    @After
    fun tearDown() {
        web.stop(0)
        XrayCore.stop()
        CoreRuntime.onStopped()
    }

    private fun tunnelNotification(): Notification? =
        shadowOf(CoreRuntime.context.getSystemService(NotificationManager::class.java)).getNotification(1001)

    private fun fetch(socksPort: Int): String {
        // Every request goes through the SOCKS port, so a reply shows the tunnel relayed it; the
        // URL's port is the local web server's.
        val client = OkHttpClient.Builder().proxy(Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", socksPort))).build()
        val request = Request.Builder().url("http://sub.melnorel.tech:${web.address.port}/page").build()
        return client.newCall(request).execute().use { it.body.string() }
    }

    @Test
    fun proxyModeRelaysCountsTrafficRestartsAndDisconnects() {
        var settings = proxyMode()
        // In proxy mode connect returns STARTED at once, without a consent step.
        assertEquals(CoreRuntime.ConnectResult.STARTED, CoreRuntime.connect(app))
        val start = nextStartedService()!!
        assertEquals(PrimeProxyService::class.java.name, start.component?.className)
        // Start id 1; the restart and the stop are later delivered to this same service as ids 2
        // and 3.
        val service = Robolectric.buildService(PrimeProxyService::class.java, start).create().startCommand(0, 1)
        waitFor("connected") { state.status == CoreRuntime.Status.CONNECTED }
        assertEquals(CoreMode.PROXY, state.mode)
        // Opening and closing a socket throws if nothing listens, so this checks that the HTTP
        // inbound is up as well as SOCKS.
        Socket("127.0.0.1", settings.httpPort).close()

        assertEquals("hello through the tunnel", fetch(settings.socksPort))
        // Waits up to 15 s until the core reports downloaded bytes and the tunnel notification's
        // text shows the ↓ counter.
        waitFor("traffic", 15_000) {
            state.downlink > 0 && tunnelNotification()?.extras?.getString(Notification.EXTRA_TEXT)?.contains("↓") == true
        }
        assertTrue(state.uplink > 0)

        // A settings change restarts the running tunnel on the new ports.
        settings = useSettings { settings.copy(socksPort = freePort()) }
        CoreRuntime.restartIfRunning()
        // The restart records a new start, which is delivered to the running service by hand.
        service.withIntent(nextStartedService()!!).startCommand(0, 2)
        // runCatching because fetching on the new port fails until the core has come back up on
        // it.
        waitFor("restarted") { state.connected && runCatching { fetch(settings.socksPort) }.isSuccess }

        CoreRuntime.disconnect(app)
        // disconnect moves the status to DISCONNECTING at once; IDLE comes only after the stop
        // command reaches the service.
        assertEquals(CoreRuntime.Status.DISCONNECTING, state.status)
        service.withIntent(nextStartedService()!!).startCommand(0, 3)
        waitFor("idle") { state.status == CoreRuntime.Status.IDLE }
        assertEquals(null, tunnelNotification())
        // Connecting to the old SOCKS port must now fail, which shows the listener was closed.
        assertTrue(runCatching { Socket("127.0.0.1", settings.socksPort).close() }.isFailure)
    }

    @Test
    fun vpnModeHandsTheHostInterfaceToTheCore() {
        useSettings { it.copy(coreMode = CoreMode.VPN, socksPort = freePort(), httpPort = freePort()) }
        // The first connect in VPN mode must stop at NEEDS_VPN_PERMISSION; once a null prepare
        // result grants consent, the second returns STARTED.
        assertEquals(CoreRuntime.ConnectResult.NEEDS_VPN_PERMISSION, CoreRuntime.connect(app))
        ShadowVpnService.setPrepareResult(null)
        assertEquals(CoreRuntime.ConnectResult.STARTED, CoreRuntime.connect(app))
        val start = nextStartedService()!!
        assertEquals(PrimeVpnService::class.java.name, start.component?.className)
        val service = Robolectric.buildService(PrimeVpnService::class.java, start).create().startCommand(0, 1)
        // Waits on the notification title, then checks that the core status and mode agree with
        // it.
        waitFor("connected") { tunnelNotification()?.extras?.getString(Notification.EXTRA_TITLE) == "Подключено" }
        assertEquals(CoreRuntime.Status.CONNECTED, state.status)
        assertEquals(CoreMode.VPN, state.mode)
        assertTrue(XrayCore.isRunning())

        CoreRuntime.disconnect(app)
        service.withIntent(nextStartedService()!!).startCommand(0, 2)
        waitFor("idle") { state.status == CoreRuntime.Status.IDLE }
        assertTrue(!XrayCore.isRunning())
    }
}
