/*
 * Exercises both import paths under Robolectric: a subscription fetched from a loopback HTTP
 * listener and parsed into stored profiles, and single links or URLs handed to AppActions, whose
 * outcome arrives as a MessageBus message. Every test relies on PrimeStore and SettingsStore being
 * initialised and loaded first, which the setup does before any test reads PrimeStore.current. The
 * HTTP tests bind the listener to port 0 and stop it in finally, so a failing assertion still
 * frees the port.
 */
package tech.melnorel.prime.data

import android.content.Intent
import android.net.Uri
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLEncoder
import java.util.Base64
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tech.melnorel.prime.AppActions
import tech.melnorel.prime.Brand
import tech.melnorel.prime.MessageBus
import tech.melnorel.prime.core.SubscriptionClient
import tech.melnorel.prime.data.model.PrimeSettings
import tech.melnorel.prime.data.model.accountName
import tech.melnorel.prime.data.model.countryCode
import tech.melnorel.prime.data.model.locationLabel

/** The import jobs: a subscription fetched over HTTP, and one share link through AppActions. */
@RunWith(RobolectricTestRunner::class)
class ImportJobsTest {
    private val context get() = RuntimeEnvironment.getApplication()

    @Before
    fun stores() = runBlocking {
        PrimeStore.init(context)
        SettingsStore.init(context)
        PrimeStore.await()
        SettingsStore.await()
        Unit
    }

    @Test
    fun addsSubscriptionWithLocationsQuotaAndExpiry() = runBlocking {
        // Three links, one per line: only the vless and trojan ones are expected among the
        // profiles, so the hysteria2 line must be dropped; the first fragment is percent-encoded
        // and the expected location and account come from the parts before and after its bar.
        val links = listOf(
            "vless://11111111-2222-3333-4444-555555555555@de.example:443?security=tls&sni=de.example#%F0%9F%87%A9%F0%9F%87%AA%20Germany%20%7C%20ivan",
            "trojan://secret@nl.example:443#Нидерланды | ivan",
            "hysteria2://pw@x.example:443#skip",
        ).joinToString("\n")
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/sub") { ex ->
            val body = Base64.getEncoder().encode(links.toByteArray())
            // Quota fields are plain numbers, while expire is in seconds: the assertion below
            // expects expireAt to be 1900000000 × 1000 = 1_900_000_000_000.
            ex.responseHeaders.add("subscription-userinfo", "upload=100; download=200; total=1000; expire=1900000000")
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            val url = "http://sub.melnorel.tech:${server.address.port}/sub"
            // getOrThrow turns a failed Result into a thrown exception, so a fetch or parse error
            // fails the test with its own cause.
            val sub = SubscriptionRepository.add(context, url, null, PrimeSettings()).getOrThrow()
            assertEquals(Brand.SERVICE_NAME, sub.name)
            assertEquals(listOf(100L, 200L, 1000L, 1_900_000_000_000L), listOf(sub.upload, sub.download, sub.total, sub.expireAt))
            assertEquals(null, sub.lastError)
            // Profiles are expected in link order; the Cyrillic-named trojan location still gets
            // the country code NL, and accountName yields one value for the whole list.
            val profiles = PrimeStore.current.profilesOf(sub.id)
            assertEquals(listOf("vless", "trojan"), profiles.map { it.protocol })
            assertEquals(listOf("Germany", "Нидерланды"), profiles.map { it.locationLabel })
            assertEquals(listOf("DE", "NL"), profiles.map { it.countryCode })
            assertEquals("ivan", profiles.accountName)
            assertEquals("de.example", profiles[0].address)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun redirectToADomainThePolicyForbidsIsNotFollowed() = runBlocking {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/moved") { ex ->
            ex.responseHeaders.add("Location", "http://127.0.0.1:${server.address.port}/sub")
            // A 302 with length -1 sends no body, and close ends the exchange, so the client gets
            // only the Location header.
            ex.sendResponseHeaders(302, -1)
            ex.close()
        }
        // This handler would answer only if the redirect were followed.
        server.createContext("/sub") { ex -> ex.sendResponseHeaders(200, 4); ex.responseBody.use { it.write("x://".toByteArray()) } }
        server.start()
        try {
            val fetched = runCatching { SubscriptionClient(context).fetch("http://sub.melnorel.tech:${server.address.port}/moved") }
            assertEquals("Blocked by the Prime domain policy: 127.0.0.1 is not allowed", fetched.exceptionOrNull()?.message)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun importsVlessLinkFromPrimeDeepLink() = runBlocking {
        val link = "vless://aaaaaaaa-2222-3333-4444-555555555555@fi.example:8443?security=reality&pbk=PUBKEY&sid=ab12&type=grpc&serviceName=svc#Finland"
        // The collector is started and yielded to before the action runs, so it is already waiting
        // when the message is posted; withTimeout caps the wait at 10 s.
        val message = async { withTimeout(10_000) { MessageBus.messages.first() } }
        kotlinx.coroutines.yield()
        val uri = Uri.parse("prime://import?link=" + URLEncoder.encode(link, "UTF-8"))
        AppActions.handleIntent(context, Intent(Intent.ACTION_VIEW, uri))
        // The expected message quotes the link's fragment as the location name.
        assertEquals("Локация «Finland» добавлена", message.await())
        // single fails unless exactly one stored profile carries this link.
        val profile = PrimeStore.current.profiles.single { it.link == link }
        assertEquals(listOf("vless", "fi.example", "8443"), listOf(profile.protocol, profile.address, profile.port.toString()))
        assertTrue(profile.addedAt > 0)
    }

    @Test
    fun rejectedSubscriptionUrlShowsReasonAndImportsNothing() = runBlocking {
        // A count rather than an empty check, so profiles already in the store do not matter; only
        // a change in their number fails the test.
        val before = PrimeStore.current.profiles.size
        val message = async { withTimeout(10_000) { MessageBus.messages.first() } }
        kotlinx.coroutines.yield()
        // A host other than the subscription domain the import accepts; the message must start
        // with the refusal text and nothing may be added.
        AppActions.handleText(context, "https://other.example/sub/abc")
        assertTrue(message.await().startsWith("Домен не разрешён"))
        assertEquals(before, PrimeStore.current.profiles.size)
    }
}
