/*
 * Checks the ways to connect and disconnect outside the main screen, namely the quick-settings
 * tile, the boot receiver and the tunnel notification's action, along with the smart-connect,
 * network-warning and nearby-TV notifications, all under Robolectric with the VPN builder
 * shadowed. Each test starts online and in proxy mode on fresh ports and ends with
 * CoreRuntime.onStopped so core status does not carry over. Service starts are only recorded, so
 * the tests read them back with nextStartedService and move CoreRuntime's status by hand with
 * onStarted.
 */
package tech.melnorel.prime.service

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService
import tech.melnorel.prime.MainActivity
import tech.melnorel.prime.R
import tech.melnorel.prime.core.LogBus
import tech.melnorel.prime.data.SettingsStore
import tech.melnorel.prime.data.model.CoreMode
import tech.melnorel.prime.transfer.NearbyDiscovery
import tech.melnorel.prime.transfer.NearbyService
import tech.melnorel.prime.transfer.TransferDevicesCollector
import tech.melnorel.prime.ui.PrimeViewModel
import tech.melnorel.prime.ui.SmartConnectState
import tech.melnorel.prime.ui.SmartStage

/** The tile, connect at boot, the notification actions, the network warnings and the other notifications. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class])
class ControlsTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * A getter, so every use reads the current status rather than the one at construction.
     */
    private val status get() = CoreRuntime.state.value.status

    @Before
    fun setUp() {
        goOnline()
        proxyMode()
    }

    @After
    fun tearDown() = CoreRuntime.onStopped()

    @Test
    fun tileTapConnectsWhenIdleAndDisconnectsWhenConnected() {
        // Proxy mode connects without VPN consent.
        val tile = Robolectric.buildService(PrimeTileService::class.java).create().get()
        tile.onClick()
        // A tap while idle moves the status straight to CONNECTING and records a service start
        // carrying ACTION_START.
        assertEquals(CoreRuntime.Status.CONNECTING, status)
        assertEquals(TunnelActions.ACTION_START, nextStartedService()?.action)

        // No service actually ran, so the core is marked connected by hand; the next tap then has
        // to go to DISCONNECTING and send ACTION_STOP to the proxy service.
        CoreRuntime.onStarted(testProfile, CoreMode.PROXY, null)
        tile.onClick()
        assertEquals(CoreRuntime.Status.DISCONNECTING, status)
        val stop = nextStartedService()
        assertEquals(PrimeProxyService::class.java.name, stop?.component?.className)
        assertEquals(TunnelActions.ACTION_STOP, stop?.action)
    }

    private fun boot() {
        val done = AtomicBoolean()
        // An ordered broadcast runs its final result receiver after BootReceiver, so done being
        // set means the boot receiver has finished.
        app.sendOrderedBroadcast(
            Intent(app, BootReceiver::class.java).setAction(Intent.ACTION_BOOT_COMPLETED), null,
            object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) = done.set(true)
            },
            null, 0, null, null,
        )
        waitFor("boot receiver") { done.get() }
    }

    @Test
    fun bootConnectsOnlyWithStartOnBoot() {
        // With the settings from setUp, boot is expected to start nothing and leave the core idle.
        boot()
        assertNull(nextStartedService())
        assertEquals(CoreRuntime.Status.IDLE, status)

        useSettings { it.copy(coreMode = CoreMode.PROXY, startOnBoot = true) }
        boot()
        assertEquals(PrimeProxyService::class.java.name, nextStartedService()?.component?.className)
        assertEquals(CoreRuntime.Status.CONNECTING, status)
    }

    /** Taps the action of the tunnel notification for the given state. */
    private fun tapAction(connected: Boolean) {
        // Builds the notification for the given state and sends its one action's PendingIntent;
        // single fails if there is no action or more than one, and idling the main looper lets the
        // receiver run.
        Notifications.tunnelNotification(app, "Prime", "", connected).actions.single().actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun notificationActionsConnectAndDisconnect() {
        // Proxy mode connects without VPN consent; in VPN mode the action only asks the user to open the app.
        tapAction(connected = false)
        assertEquals(PrimeProxyService::class.java.name, nextStartedService()?.component?.className)
        CoreRuntime.onStopped()
        useSettings { it.copy(coreMode = CoreMode.VPN) }
        // In VPN mode with consent still missing, the tap starts no service and posts an alert
        // asking the user to open the app.
        tapAction(connected = false)
        assertNull(nextStartedService())
        val alert = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1002)
        assertEquals("Откройте Prime и выдайте разрешение VPN", alert.extras.getString(Notification.EXTRA_TEXT))

        // A null prepare result means consent is granted, so the same tap now starts the VPN
        // service.
        ShadowVpnService.setPrepareResult(null)
        tapAction(connected = false)
        assertEquals(PrimeVpnService::class.java.name, nextStartedService()?.component?.className)

        CoreRuntime.onStarted(testProfile, CoreMode.VPN, null)
        tapAction(connected = true)
        assertEquals(TunnelActions.ACTION_STOP, nextStartedService()?.action)
        assertEquals(CoreRuntime.Status.DISCONNECTING, status)
    }

    @Test
    fun smartNotificationShowsEachStage() {
        // Each state is written straight into the view model and posted with its own running flag,
        // so the notification reflects exactly that case.
        val vm = PrimeViewModel(app)
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Each case lists the expected flag, title, text and progress, with null where the bar is
        // hidden; both states without a countryCode expect the same fallback symbol, and the speed
        // case expects "3 из 3" and 100 although done is 2.
        val cases = listOf(
            SmartConnectState(SmartStage.PING, done = 3, total = 8, countryCode = "DE") to
                listOf("🇩🇪", "Умное подключение", "Проверяем задержку · 3 из 8", "37"),
            SmartConnectState(SmartStage.SPEED, done = 2, total = 3, location = "Berlin") to
                listOf("\uD83C\uDF10", "Умное подключение", "Тестируем скорость · 3 из 3 · Berlin", "100"),
            SmartConnectState(SmartStage.DONE, location = "Berlin", countryCode = "DE") to
                listOf("🇩🇪", "Готово! Лучший сервер выбран", "Berlin", null),
            SmartConnectState(SmartStage.FAILED) to
                listOf("\uD83C\uDF10", "Умное подключение", "Не удалось подобрать локацию", null),
        )
        for ((state, want) in cases) {
            vm._smart.value = state
            vm.postSmartNotification(state.running)
            // The notification's RemoteViews are inflated into a throwaway FrameLayout so the test
            // reads the texts and bar that would actually show.
            val views = nm.getNotification(1003).contentView.apply(app, FrameLayout(app))
            val progress = views.findViewById<ProgressBar>(R.id.smart_progress)!!
            val shown = listOf(R.id.smart_flag, R.id.smart_title, R.id.smart_text)
                .map { views.findViewById<TextView>(it)!!.text.toString() } +
                progress.progress.toString().takeIf { progress.visibility == View.VISIBLE }
            assertEquals(want, shown)
        }
    }

    @Test
    fun networkMonitorWarnsOfAForeignProxyButNotOfOurs() {
        val resolver = CoreRuntime.context.contentResolver
        // A global HTTP proxy at a foreign host must set foreignProxy and log a warning quoting
        // host and port.
        Settings.Global.putString(resolver, Settings.Global.HTTP_PROXY, "proxy.test:3128")
        val warning = "Сеть: обнаружен чужой системный прокси (proxy.test:3128)"
        waitFor("foreign proxy warned of") {
            NetworkMonitor.state.value.foreignProxy && LogBus.snapshot().any { it.message == warning }
        }

        // A proxy on loopback at the app's own SOCKS port counts as the app's, so the flag must
        // clear.
        Settings.Global.putString(resolver, Settings.Global.HTTP_PROXY, "127.0.0.1:${SettingsStore.current.socksPort}")
        waitFor("own proxy accepted") { !NetworkMonitor.state.value.foreignProxy }
    }

    @Test
    fun nearbyTvNotificationListsTheTvsFound() {
        val service = Robolectric.buildService(NearbyService::class.java).create().get()
        // One TV is emitted; the notification's title counts the TVs, its text lists their names
        // and its content intent must open the app with EXTRA_TRANSFER set.
        runBlocking { TransferDevicesCollector(service).emit(listOf(NearbyDiscovery.NearbyTv("k1", "Гостиная", "127.0.0.1", 1))) }
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1004)
        assertEquals("Телевизоры рядом: 1", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Гостиная", shown.extras.getString(Notification.EXTRA_TEXT))
        assertTrue(shadowOf(shown.contentIntent).savedIntent.getBooleanExtra(MainActivity.EXTRA_TRANSFER, false))
    }
}
