package tech.melnorel.prime.service

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.Looper
import android.os.ParcelFileDescriptor
import java.net.ServerSocket
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowNetworkCapabilities
import tech.melnorel.prime.data.PrimeStore
import tech.melnorel.prime.data.SettingsStore
import tech.melnorel.prime.data.model.CoreMode
import tech.melnorel.prime.data.model.PrimeData
import tech.melnorel.prime.data.model.PrimeSettings
import tech.melnorel.prime.data.model.Profile

/**
 * The host's VPN interface, which Robolectric does not give (its Builder can't parse addresses): the
 * address calls are taken as given and a pipe stands in for the TUN device.
 */
@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    @RealObject private lateinit var builder: VpnService.Builder

    @Implementation fun addAddress(address: String, prefixLength: Int) = builder

    @Implementation fun addRoute(address: String, prefixLength: Int) = builder

    @Implementation fun addDnsServer(address: String) = builder

    @Implementation fun establish(): ParcelFileDescriptor = ParcelFileDescriptor.createPipe()[0]
}

val testProfile = Profile(
    "p1", "Test", link = "vless://11111111-2222-3333-4444-555555555555@sub.melnorel.tech:443?security=none#Test",
)

fun freePort(): Int = ServerSocket(0).use { it.localPort }

/** Stores [testProfile] as the active one and the settings that [change] makes of the defaults. */
fun useSettings(change: (PrimeSettings) -> PrimeSettings): PrimeSettings = runBlocking {
    PrimeStore.await()
    SettingsStore.await()
    PrimeStore.replaceAll(PrimeData(profiles = listOf(testProfile), activeProfileId = testProfile.id))
    val want = change(PrimeSettings())
    SettingsStore.update { want }
    SettingsStore.settings.first { it == want }
}

fun proxyMode() = useSettings { it.copy(coreMode = CoreMode.PROXY, socksPort = freePort(), httpPort = freePort()) }

/** Makes the network that NetworkMonitor watches look validated, so connect is not refused as offline. */
fun goOnline() {
    val cm = CoreRuntime.context.getSystemService(ConnectivityManager::class.java)!!
    val network = cm.activeNetwork!!
    val caps = ShadowNetworkCapabilities.newInstance()
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    shadowOf(cm).setNetworkCapabilities(network, caps)
    // The monitor's own callback is dropped between tests; its 5 s poll then reads the new state.
    waitFor("online") { NetworkMonitor.state.value.online }
}

/** Runs the main looper until [done] holds, letting the services' background threads work. */
fun waitFor(what: String, millis: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + millis
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what: ${CoreRuntime.state.value}" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** The next service that the app started, leaving out NearbyService, which PrimeApp starts while online. */
fun nextStartedService(): Intent? = generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedService }
    .firstOrNull { it.component?.className?.endsWith(".NearbyService") != true }
