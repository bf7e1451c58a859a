package tech.melnorel.prime.core

import android.content.Context
import java.io.IOException
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import kotlin.text.Charsets
import tech.melnorel.prime.data.model.Profile
import tech.melnorel.prime.data.model.Subscription

/**
 * Downloads a subscription address and turns it into local server profiles,
 * automatically recognising and splitting the common provider formats:
 *
 *  - A document of share links, plain or base64-wrapped.
 *  - A JSON object carrying ready-made "links" or "servers" arrays, a bare
 *    JSON array of links, or a whole sing-box configuration (handled as an
 *    advanced profile).
 *
 * The "subscription-userinfo" and "profile-title" response headers carry the
 * quota, expiry and name metadata.
 */
class SubscriptionClient(private val context: Context) {

    private val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(45, TimeUnit.SECONDS)
        .callTimeout(75, TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(true)
        .retryOnConnectionFailure(true)
        // Rejects any call, redirects included, whose URL the domain policy does not allow.
        .addNetworkInterceptor { chain ->
            val request = chain.request()
            if (!DomainPolicy.isAllowed(request.url.toString())) {
                val host = request.url.host
                throw java.io.IOException("Blocked by the Prime domain policy: $host is not allowed")
            }
            chain.proceed(request)
        }
        .build()

    /** Everything a single fetch produces: the parsed nodes plus provider metadata. */
    data class Payload(
        val links: List<String>,
        val name: String?,
        val upload: Long,
        val download: Long,
        val total: Long,
        val expireAt: Long,
        /** Non-null when the provider returned a ready sing-box configuration. */
        val advancedJson: String? = null,
        /**
         * The geo assets the provider advertised in its headers or body.
         * Empty when the payload carried none.
         */
        val geoAssets: List<GeoAssets.Asset> = emptyList(),
    )

    /**
     * The profiles built from a fetch, the payload they came from, and a short
     * note for every link that could not be parsed.
     */
    data class FetchResult(
        val profiles: List<Profile>,
        val payload: Payload,
        val skipped: List<String>,
    )

    /**
     * Downloads [url] and decodes the provider payload, without turning the
     * links into profiles.
     */
    suspend fun fetch(url: String): Payload = withContext(Dispatchers.IO) {
        // Check the address against the domain policy and use the normalized
        // URL it hands back.
        val verdict = DomainPolicy.check(url)
        if (verdict is DomainPolicy.Verdict.Rejected) throw IOException(verdict.reason)
        val checked = (verdict as DomainPolicy.Verdict.Allowed).url
        val request = Request.Builder().url(checked)
            .header("User-Agent", "MelnoRel Connect")
            .header("Accept", "*/*")
            .header("Accept-Encoding", "identity")
            .build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("The provider answered HTTP ${response.code}")
            val body = response.body?.string().orEmpty()
            if (body.isBlank()) throw IOException("The provider returned an empty document")

            val userInfo = parseUserInfo(response.header("subscription-userinfo"))
            val title = decodeTitle(response.header("profile-title"))

            val (links, advancedJson) = decodeBody(body)
            // Flatten the response headers so GeoAssets can see the geo links a
            // panel advertises there; a repeated header keeps its last value.
            val responseHeaders = LinkedHashMap<String, String>()
            for (i in 0 until response.headers.size) {
                responseHeaders[response.headers.name(i)] = response.headers.value(i)
            }
            return@use Payload(
                links = links,
                name = title,
                upload = userInfo.upload,
                download = userInfo.download,
                total = userInfo.total,
                expireAt = userInfo.expireAt,
                advancedJson = advancedJson,
                geoAssets = GeoAssets.detect(responseHeaders, body),
            )
        }
    }

    /**
     * Downloads the provider, decodes its payload, and turns every distinct
     * share link it contains into a [Profile]. Links that fail to parse are
     * listed in [FetchResult.skipped].
     */
    suspend fun fetchProfiles(subscription: Subscription, allowInsecure: Boolean): FetchResult {
        val payload = fetch(subscription.url)

        val skipped = mutableListOf<String>()
        val profiles = mutableListOf<Profile>()

        if (payload.advancedJson != null) {
            profiles += Profile(
                id = UUID.randomUUID().toString(),
                name = payload.name ?: subscription.name,
                subscriptionId = subscription.id,
                json = payload.advancedJson,
                protocol = "json",
                address = "advanced",
                port = 0,
                group = subscription.name,
                addedAt = System.currentTimeMillis(),
            )
            return FetchResult(profiles, payload, skipped)
        }

        val seen = HashSet<String>()
        payload.links.forEach { link ->
            if (!seen.add(link)) return@forEach
            try {
                val node = ShareLinkParser.parse(link, allowInsecure)
                profiles += Profile(
                    id = UUID.randomUUID().toString(),
                    name = node.name,
                    subscriptionId = subscription.id,
                    protocol = node.protocol,
                    link = link,
                    address = node.address,
                    port = node.port,
                    group = subscription.name,
                    addedAt = System.currentTimeMillis(),
                )
            } catch (t: Throwable) {
                val scheme = link.substringBefore("://", "?").ifBlank { "?" }
                skipped += "$scheme - ${t.message ?: "unsupported"}"
            }
        }

        return FetchResult(profiles, payload, skipped)
    }

    private data class UserInfo(
        val upload: Long = 0, val download: Long = 0,
        val total: Long = 0, val expireAt: Long = 0,
    )

    /**
     * Distinguishes a ready sing-box configuration, a JSON object with a
     * "links" or "servers" array, a bare JSON array of links, a base64 blob,
     * and a plain list of share links.
     */
    private fun decodeBody(body: String): Pair<List<String>, String?> {
        val text = body.trim()
        if (text.isEmpty()) return emptyList<String>() to null

        if (text.startsWith("{") || text.startsWith("[")) {
            val json = runCatching { JSONObject(text) }.getOrNull()
            if (json != null) {
                if (json.optJSONArray("outbounds") != null) {
                    return emptyList<String>() to text
                }
                json.optJSONArray("links")?.let { return it.toStringList() to null }
                json.optJSONArray("servers")?.let { return it.toStringList() to null }
            }
            val array = runCatching { JSONArray(text) }.getOrNull()
            if (array != null) {
                val links = array.toStringList()
                if (links.isNotEmpty()) return links to null
            }
            return emptyList<String>() to null
        }

        val decoded = runCatching { String(ShareLinkParser.decodeBase64(text), Charsets.UTF_8) }.getOrNull()
        if (decoded != null && decoded.contains("://")) {
            return splitLinks(decoded) to null
        }
        return splitLinks(text) to null
    }

    private fun JSONArray.toStringList(): List<String> =
        (0 until length()).mapNotNull { optString(it).takeIf { s -> s.isNotBlank() }?.trim() }

    private fun splitLinks(text: String): List<String> = text
        .split('\n', '\r', '\t')
        .map { it.trim() }
        .filter { it.isNotBlank() }
        .filter { !it.startsWith("#") && !it.startsWith("//") }

    /** Reads the "upload=123;download=456;total=789;expire=..." header. */
    private fun parseUserInfo(header: String?): UserInfo {
        if (header.isNullOrBlank()) return UserInfo()
        var upload = 0L; var download = 0L; var total = 0L; var expire = 0L
        header.split(';').forEach { part ->
            val key = part.substringBefore('=').trim().lowercase()
            val value = part.substringAfter('=', "").trim().toLongOrNull() ?: return@forEach
            when (key) {
                "upload" -> upload = value
                "download" -> download = value
                "total" -> total = value
                // Some panels send expire as unix seconds, others as milliseconds.
                "expire" -> expire = if (value in 1..99_999_999_999L) value * 1000 else value
            }
        }
        return UserInfo(upload, download, total, expire)
    }

    /** "profile-title" may be "base64:...." or a plain string. */
    private fun decodeTitle(header: String?): String? {
        if (header.isNullOrBlank()) return null
        return if (header.startsWith("base64:", ignoreCase = true)) {
            val raw = header.substringAfter(':')
            runCatching { String(ShareLinkParser.decodeBase64(raw), Charsets.UTF_8) }
                .getOrNull()?.trim()?.takeIf { it.isNotBlank() }
        } else {
            header.trim().takeIf { it.isNotBlank() }
        }
    }
}
