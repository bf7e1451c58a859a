/*
 * Runs a TV receiver and a phone client against each other on loopback. It checks four things: the
 * right pairing code replaces the stored data and ends the session, wrong codes are refused and in
 * time rotate the code, QR links round-trip and bad ones are rejected, and discovery adds a TV
 * from a UDP beacon and drops it once it falls quiet. PrimeStore, TvReceiver and NearbyDiscovery
 * are objects shared by every test. So setUp loads the store before each test, and tearDown stops
 * the receiver and discovery after it.
 */
package tech.melnorel.prime.transfer

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tech.melnorel.prime.data.PrimeStore
import tech.melnorel.prime.data.model.PrimeData
import tech.melnorel.prime.data.model.Profile
import tech.melnorel.prime.data.model.Subscription

/** Phone-to-TV transfer on loopback: the TV's receiver, the phone's client and its discovery. */
@RunWith(RobolectricTestRunner::class)
class TransferTest {
    private val context get() = RuntimeEnvironment.getApplication()

    /**
     * The active id "gone" names neither p1 nor p2, so the first test can check how the receiver
     * chooses an active profile.
     */
    private val clone = PrimeData(
        subscriptions = listOf(Subscription("s1", "Prime", "https://sub.melnorel.tech/u/1")),
        profiles = listOf(Profile("p1", "Germany", "s1"), Profile("p2", "Finland", "s1")),
        activeProfileId = "gone",
    )

    @Before
    fun setUp() = runBlocking {
        // Set in setUp, before any test starts a receiver or discovery.
        TransferProtocol.beaconHost = "localhost"
        PrimeStore.init(context)
        // Blocks until the store has loaded, so that reads of PrimeStore.current do not race with
        // init.
        PrimeStore.await()
        // runBlocking returns its last expression, and Unit gives setUp the Unit type that JUnit
        // needs.
        Unit
    }

    @After
    fun tearDown() {
        // Stops both even when a test fails midway, so the next test does not start with them
        // running.
        TvReceiver.stop()
        NearbyDiscovery.stop()
    }

    @Test
    fun rightCodeReplacesTheTvDataAndStopsTheReceiver() = runBlocking {
        TvReceiver.start(context, "Гостиная")
        val tv = TvReceiver.state.value
        // The receiver must be active and hold a six-character code before any post.
        assertTrue(tv.active && tv.code.length == 6)
        // getOrThrow fails the test with the client's own exception if the post was refused.
        TransferClient.post("127.0.0.1", tv.port, clone, tv.code, "Phone").getOrThrow()
        // Waits up to 5 s for the receiver to go inactive by itself after the delivery.
        withTimeout(5_000) { TvReceiver.state.first { !it.active } }
        assertTrue(TvReceiver.state.value.delivered)
        // An active profile that names no received profile snaps to the first one.
        assertEquals(clone.copy(activeProfileId = "p1"), PrimeStore.current)
    }

    @Test
    fun wrongCodesFailWithTheAppMessageAndTheFifthReplacesTheCode() = runBlocking {
        TvReceiver.start(context, "Гостиная")
        val tv = TvReceiver.state.value
        // Picks a code that always differs from the real one, even when the real one is 111111.
        val wrong = if (tv.code == "111111") "222222" else "111111"
        // Four wrong tries each fail with the app's message, and the code stays the same.
        repeat(4) {
            val result = TransferClient.post("127.0.0.1", tv.port, clone, wrong, "Phone")
            assertEquals("Неверный код", result.exceptionOrNull()?.message)
        }
        assertEquals(tv.code, TvReceiver.state.value.code)
        // The fifth wrong try also fails, and the receiver issues a new code while it stays
        // active.
        assertTrue(TransferClient.post("127.0.0.1", tv.port, clone, wrong, "Phone").isFailure)
        assertNotEquals(tv.code, TvReceiver.state.value.code)
        assertTrue(TvReceiver.state.value.active)
    }

    @Test
    fun qrLinkRoundTrips() {
        val link = TransferProtocol.qrUri("tv.lan", 40123, "Гостиная & кухня", "123456")
        assertEquals(TransferProtocol.QrTarget("tv.lan", 40123, "Гостиная & кухня", "123456"), TransferProtocol.parseQr(link))
        // The scheme and host match whatever their case, outer spaces are trimmed, and a link with
        // no name gets the default name.
        assertEquals("Телевизор", TransferProtocol.parseQr(" MELNOREL://TV?host=tv.lan&port=1&code=9 ")?.name)
        // A port above 65535 is rejected, and so is any scheme other than melnorel.
        assertNull(TransferProtocol.parseQr("melnorel://tv?host=tv.lan&port=70000&code=9"))
        assertNull(TransferProtocol.parseQr("https://tv?host=tv.lan&port=1&code=9"))
    }

    @Test
    fun discoveryListsATvThatAnnouncesItselfAndDropsItOnceQuiet() = runBlocking {
        NearbyDiscovery.start(context)
        TvReceiver.start(context, "Гостиная")
        val port = TvReceiver.state.value.port
        // The beacon has an empty name, so discovery shows the default name until the poll returns
        // the real one.
        val beacon = Json.encodeToString(Announce(name = "", host = "127.0.0.1", port = port)).toByteArray()
        DatagramSocket().use {
            it.send(DatagramPacket(beacon, beacon.size, InetAddress.getLoopbackAddress(), TransferProtocol.BEACON_PORT))
        }
        val key = "127.0.0.1:$port"
        // Devices are keyed by host:port, and this one must appear within 5 s.
        assertEquals("Телевизор", withTimeout(5_000) { NearbyDiscovery.devices.first { it.isNotEmpty() } }.single { it.key == key }.name)
        // The next poll of /info brings the TV's own name.
        withTimeout(TransferProtocol.POLL_INTERVAL_MS + 5_000) {
            NearbyDiscovery.devices.first { list -> list.any { it.name == "Гостиная" } }
        }
        TvReceiver.stop()
        // The allowance is the stale limit plus one poll interval plus 5 s of slack.
        withTimeout(TransferProtocol.STALE_AFTER_MS + TransferProtocol.POLL_INTERVAL_MS + 5_000) {
            NearbyDiscovery.devices.first { it.isEmpty() }
        }
        Unit
    }
}
