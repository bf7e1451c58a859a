/*
 * Converts one pasted proxy share link into an Xray outbound JSON object wrapped in a Node with
 * protocol, display name, address and port. parse picks a per-scheme parser from the lowercased
 * scheme; most parsers split the link with LinkParts.of, build the protocol "settings" object, and
 * pass the query parameters to stream/streamFor for the transport and TLS/REALITY block. VMess may
 * instead arrive as Base64 JSON, and Shadowsocks has its own splitting because its credentials may
 * be Base64. Every failure surfaces as UnsupportedLinkException with a readable message, and every
 * outbound carries the TAG_PROXY tag.
 */
package tech.melnorel.prime.core

import android.util.Base64
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import org.json.JSONArray
import org.json.JSONObject

/**
 * Turns the single proxy/share links people paste into Xray outbound JSON.
 *
 * Supported schemes: vless, vmess, trojan, shadowsocks, socks, http(s).
 * Protocols that Xray-core cannot run are rejected with a descriptive
 * message rather than failing obscurely inside Xray.
 */
object ShareLinkParser {

    /** Generated tag for the proxy outbound in every Prime-built config. */
    const val TAG_PROXY = "proxy"
    const val TAG_DIRECT = "direct"
    const val TAG_BLOCK = "block"
    const val TAG_FRAGMENT = "fragment"
    const val TAG_DNS = "dns-out"

    /** Connectivity check endpoint that answers with 204. */
    const val PING_URL = "https://www.gstatic.com/generate_204"

    /**
     * Schemes with a parser in parse; isSupported checks only membership here, so a supported
     * scheme can still fail later in parse.
     */
    private val SUPPORTED_SCHEMES = listOf("vless", "vmess", "trojan", "ss", "socks", "socks5", "http", "https")

    /**
     * Maps schemes that parse rejects to a protocol name, so the error names the protocol instead
     * of reporting an unknown scheme.
     */
    private val KNOWN_UNSUPPORTED = mapOf(
        "ssr" to "ShadowsocksR",
        "hysteria" to "Hysteria",
        "hysteria2" to "Hysteria2",
        "hy2" to "Hysteria2",
        "tuic" to "TUIC",
        "wireguard" to "WireGuard",
        "wg" to "WireGuard",
        "juicity" to "Juicity",
        "anytls" to "AnyTLS",
        "mieru" to "Mieru",
        "snell" to "Snell",
    )

    /**
     * Uses the same scheme extraction as schemeOf: text without "://" gives an empty scheme and
     * returns false.
     */
    fun isSupported(link: String): Boolean {
        val scheme = link.trim().substringBefore("://", "").lowercase()
        return scheme in SUPPORTED_SCHEMES
    }

    /** A share link turned into an outbound plus display metadata. */
    data class Node(
        val protocol: String,
        val name: String,
        val address: String,
        val port: Int,
        val outbound: JSONObject,
    )

    /**
     * Dispatches on the scheme; allowInsecureDefault applies only when a TLS link has neither
     * allowinsecure nor insecure, and SOCKS and HTTP never receive it.
     */
    fun parse(link: String, allowInsecureDefault: Boolean = false): Node {
        return when (schemeOf(link)) {
            "vless" -> parseVless(link, allowInsecureDefault)
            "vmess" -> parseVmess(link, allowInsecureDefault)
            "trojan" -> parseTrojan(link, allowInsecureDefault)
            "ss" -> parseShadowsocks(link, allowInsecureDefault)
            "socks", "socks5" -> parseSocks(link)
            "http", "https" -> parseHttp(link)
            else -> throw UnsupportedLinkException(unsupportedReason(schemeOf(link)))
        }
    }

    /** Lowercased scheme of a link. */
    private fun schemeOf(link: String): String =
        link.trim().substringBefore("://", "").lowercase()

    /**
     * Picks the error text: an empty scheme means the text had no "://", a scheme listed in
     * KNOWN_UNSUPPORTED gets the protocol name, anything else is quoted back to the user.
     */
    private fun unsupportedReason(scheme: String): String {
        if (scheme.isBlank()) return "The text is not a share link"
        val proto = KNOWN_UNSUPPORTED[scheme]
        return if (proto != null) {
            "$proto links are not supported: Xray-core cannot run this protocol"
        } else {
            "Unsupported protocol \"$scheme\""
        }
    }

    // --- VLESS -----------------------------------------------------------

    private fun parseVless(link: String, allowInsecureDefault: Boolean): Node {
        val parts = LinkParts.of(link)
        // Only the part before the first ':' is the UUID, so user info such as "uuid:extra" still
        // yields "uuid".
        val id = parts.userInfo.substringBefore(':').ifBlank {
            throw UnsupportedLinkException("VLESS link has no UUID")
        }
        // LinkParts.of already rejects a blank host, so this check repeats that rule.
        if (parts.host.isBlank()) throw UnsupportedLinkException("VLESS link has no address")

        val user = JSONObject()
            .put("id", id)
            .put("encryption", parts.params.one("encryption", default = "none"))
        // flow and level are added only when present; a non-numeric level is dropped rather than
        // rejected.
        parts.params.one("flow").takeIf { it.isNotBlank() }?.let { user.put("flow", it) }
        parts.params.one("level").toIntOrNull()?.let { user.put("level", it) }

        val settings = JSONObject().put(
            "vnext", JSONArray().put(
                JSONObject().put("address", parts.host).put("port", parts.port)
                    .put("users", JSONArray().put(user)),
            ),
        )
        // VLESS gets no default security: without a security parameter the stream is plain.
        val stream = stream(parts, allowInsecureDefault)
        return Node(
            protocol = "vless",
            name = nameOf(parts, parts.host),
            address = parts.host,
            port = parts.port,
            outbound = outbound("vless", settings, stream),
        )
    }

    // --- VMESS -----------------------------------------------------------

    private fun parseVmess(link: String, allowInsecureDefault: Boolean): Node {
        // The fragment is cut before decoding because the Base64 JSON form may still carry a
        // "#name" suffix.
        val body = link.substringAfter("://").substringBefore('#').trim()
        // A body that is not valid Base64 decodes to an empty array, which gives "" and falls
        // through to the URI form.
        val decoded = runCatching { String(decodeBase64(body)) }.getOrNull()
        return if (decoded != null && decoded.trimStart().startsWith("{")) {
            parseVmessJson(JSONObject(decoded), allowInsecureDefault)
        } else {
            parseVmessUri(link, allowInsecureDefault)
        }
    }

    /**
     * Reads the common VMess JSON keys; missing "add" or "id" fails, while a missing or
     * non-numeric "port" becomes 443.
     */
    private fun parseVmessJson(json: JSONObject, allowInsecureDefault: Boolean): Node {
        val address = json.optString("add").ifBlank {
            throw UnsupportedLinkException("VMess link has no address")
        }
        val port = json.optString("port").toIntOrNull() ?: 443
        val id = json.optString("id").ifBlank {
            throw UnsupportedLinkException("VMess link has no UUID")
        }
        val alterId = json.optString("aid").toIntOrNull() ?: 0
        // Cipher is taken from "scy", then "security", then "auto".
        val security = json.optString("scy").ifBlank { json.optString("security").ifBlank { "auto" } }
        val network = json.optString("net").ifBlank { "tcp" }
        val headerType = json.optString("type").ifBlank { "none" }
        val host = json.optString("host")
        // gRPC links may store their service name in "serviceName" instead of "path"; streamFor
        // later uses this value as the gRPC service name when no servicename parameter exists.
        val path = json.optString("path").ifBlank { json.optString("serviceName") }
        // Only "tls" and "reality" (any case) are kept; every other value, including "", becomes
        // "none".
        val tls = json.optString("tls").takeIf { it.equals("tls", true) || it.equals("reality", true) }
            ?: "none"
        val sni = json.optString("sni")
        val alpn = json.optString("alpn")
        val fp = json.optString("fp")

        // Re-expresses the JSON fields as query-style Params so the shared streamFor builder
        // handles both VMess forms and the other protocols alike.
        val params = Params(
            buildMap {
                // Blank values are omitted, so Params.one falls back to its defaults exactly as
                // for an absent query parameter.
                fun put(k: String, v: String) { if (v.isNotBlank()) put(k, listOf(v)) }
                // "type" is always present here (default "tcp"), so network is never blank and
                // streamFor never returns null for the JSON form.
                put("type", network)
                put("headertype", headerType)
                put("host", host)
                put("path", path)
                put("sni", sni)
                put("alpn", alpn)
                put("fp", fp)
                put("security", tls)
            },
        )
        val user = JSONObject().put("id", id).put("alterId", alterId).put("security", security)
        val settings = JSONObject().put(
            "vnext", JSONArray().put(
                JSONObject().put("address", address).put("port", port)
                    .put("users", JSONArray().put(user)),
            ),
        )
        // A synthetic LinkParts: "ps" becomes the fragment, so nameOf uses it as the node name,
        // falling back to the address.
        val parts = LinkParts(
            scheme = "vmess", userInfo = "", host = address, port = port, params = params,
            fragment = json.optString("ps"), link = "",
        )
        val stream = stream(parts, allowInsecureDefault)
        return Node("vmess", nameOf(parts, address), address, port, outbound("vmess", settings, stream))
    }

    private fun parseVmessUri(link: String, allowInsecureDefault: Boolean): Node {
        val parts = LinkParts.of(link)
        val id = parts.userInfo.substringBefore(':').ifBlank {
            throw UnsupportedLinkException("VMess link has no UUID")
        }
        // In the URI form the VMess cipher comes from the "encryption" parameter, defaulting to
        // "auto".
        val security = parts.params.one("encryption", default = "auto")
        // alterid wins over aid; a missing or non-numeric value gives 0.
        val alterId = parts.params.one("alterid", default = parts.params.one("aid", "0")).toIntOrNull() ?: 0
        val user = JSONObject().put("id", id).put("alterId", alterId).put("security", security)
        val settings = JSONObject().put(
            "vnext", JSONArray().put(
                JSONObject().put("address", parts.host).put("port", parts.port)
                    .put("users", JSONArray().put(user)),
            ),
        )
        val stream = stream(parts, allowInsecureDefault)
        return Node("vmess", nameOf(parts, parts.host), parts.host, parts.port,
            outbound("vmess", settings, stream))
    }

    // --- Trojan ----------------------------------------------------------

    private fun parseTrojan(link: String, allowInsecureDefault: Boolean): Node {
        val parts = LinkParts.of(link)
        // The whole decoded user info is the password, including any ':' characters.
        val password = parts.userInfo.ifBlank {
            throw UnsupportedLinkException("Trojan link has no password")
        }
        val settings = JSONObject().put(
            "servers", JSONArray().put(
                JSONObject().put("address", parts.host).put("port", parts.port)
                    .put("password", password),
            ),
        )
        // Trojan needs TLS, so a link without a security parameter is given security=tls; an
        // explicit value such as "none" or "reality" is left as is.
        val withDefaultTls = if (parts.params.one("security").isBlank()) {
            parts.withDefaultSecurity("tls")
        } else {
            parts
        }
        // The name still comes from the original parts, since withDefaultSecurity only changes
        // params.
        return Node("trojan", nameOf(parts, parts.host), parts.host, parts.port,
            outbound("trojan", settings, stream(withDefaultTls, allowInsecureDefault)))
    }

    // --- Shadowsocks -----------------------------------------------------

    private fun parseShadowsocks(link: String, allowInsecureDefault: Boolean): Node {
        val trimmed = link.trim()
        // Unlike LinkParts.of, Shadowsocks keeps its own splitting because the part before '@', or
        // the whole body, may be Base64.
        val fragment = if (trimmed.contains('#')) decodeText(trimmed.substringAfter('#')) else ""
        val withoutFragment = trimmed.substringAfter("://").substringBefore('#')
        val query = withoutFragment.substringAfter('?', "")
        val spec = withoutFragment.substringBefore('?')

        val method: String
        val password: String
        val host: String
        val port: Int
        // Two layouts are accepted: "method:pass@host:port" or "base64(method:pass)@host:port"
        // when '@' is visible, and the older "base64(method:pass@host:port)" otherwise.
        if (spec.contains('@')) {
            val userInfo = spec.substringBeforeLast('@')
            val address = spec.substringAfterLast('@')
            // A ':' in the user info means plain percent-encoded credentials; without it the user
            // info is treated as Base64.
            val decoded = if (userInfo.contains(':')) {
                decodeComponent(userInfo)
            } else {
                // decodeBase64 returns an empty array on bad input rather than throwing, so bad
                // Base64 leads to a blank method and the "Incomplete" error below.
                runCatching { String(decodeBase64(userInfo)) }.getOrNull()
                    ?: throw UnsupportedLinkException("Cannot decode the Shadowsocks credentials")
            }
            // Splits at the first ':' so passwords may contain ':'; with no ':' both method and
            // password are blank.
            method = decoded.substringBefore(':', "")
            password = decoded.substringAfter(':', "")
            val hp = splitHostPort(address)
            host = hp.first
            port = hp.second
        } else {
            val decoded = runCatching { String(decodeBase64(spec)) }.getOrNull()
                ?: throw UnsupportedLinkException("Cannot decode the Shadowsocks link")
            // The last '@' separates credentials from the address, so a password containing '@'
            // stays intact; at <= 0 also rejects text that starts with '@'.
            val at = decoded.lastIndexOf('@')
            if (at <= 0) throw UnsupportedLinkException("Shadowsocks link has no address")
            method = decoded.substring(0, at).substringBefore(':', "")
            password = decoded.substring(0, at).substringAfter(':', "")
            // A query that was inside the Base64 body is dropped before splitting host and port.
            val hp = splitHostPort(decoded.substring(at + 1).substringBefore('?'))
            host = hp.first
            port = hp.second
        }
        if (method.isBlank() || host.isBlank()) {
            throw UnsupportedLinkException("Incomplete Shadowsocks link")
        }
        // Any plugin parameter causes a rejection; only the plugin name before ';' is shown in the
        // message.
        val plugin = queryParams(query)["plugin"]?.firstOrNull().orEmpty()
        if (plugin.isNotBlank()) {
            throw UnsupportedLinkException(
                "Shadowsocks plugin \"${plugin.substringBefore(';')}\" is not supported by Xray-core",
            )
        }
        val settings = JSONObject().put(
            "servers", JSONArray().put(
                JSONObject().put("address", host).put("port", port)
                    .put("method", method).put("password", password),
            ),
        )
        // The query becomes Params so a transport or security parameter still produces a stream
        // block; without them stream returns null.
        val parts = LinkParts(
            scheme = "ss", userInfo = "", host = host, port = port,
            params = Params(queryParams(query)), fragment = fragment, link = trimmed,
        )
        return Node("ss", fragment.ifBlank { "$host:$port" }, host, port,
            outbound("shadowsocks", settings, stream(parts, allowInsecureDefault)))
    }

    // --- SOCKS -----------------------------------------------------------

    private fun parseSocks(link: String): Node {
        // Accepts "user:pass@host:port" or Base64 of "user:pass" as the user info; without user
        // info no users entry is written.
        val parts = LinkParts.of(link)
        // If the Base64 form fails or has no ':', user becomes "" and the outbound is written
        // without authentication.
        val user = if (parts.userInfo.isBlank()) "" else
            if (parts.userInfo.contains(':')) parts.userInfo.substringBefore(':') else
                runCatching { String(decodeBase64(parts.userInfo)) }.getOrNull()
                    .orEmpty().substringBefore(':', "")
        val pass = if (parts.userInfo.isBlank()) "" else
            if (parts.userInfo.contains(':')) parts.userInfo.substringAfter(':') else
                runCatching { String(decodeBase64(parts.userInfo)) }.getOrNull()
                    .orEmpty().substringAfter(':', "")
        val server = JSONObject().put("address", parts.host).put("port", parts.port)
        if (user.isNotEmpty()) {
            server.put("users", JSONArray().put(JSONObject().put("user", user).put("pass", pass)))
        }
        val settings = JSONObject().put("servers", JSONArray().put(server))
        // SOCKS outbounds never get streamSettings.
        return Node("socks", nameOf(parts, parts.host), parts.host, parts.port,
            outbound("socks", settings, null))
    }

    // --- HTTP ------------------------------------------------------------

    private fun parseHttp(link: String): Node {
        // Same credential rules as SOCKS: plain "user:pass" or Base64 of it, and no users entry
        // when the user is empty.
        val parts = LinkParts.of(link)
        val server = JSONObject().put("address", parts.host).put("port", parts.port)
        if (parts.userInfo.isNotBlank()) {
            val user = if (parts.userInfo.contains(':')) parts.userInfo.substringBefore(':') else
                runCatching { String(decodeBase64(parts.userInfo)) }.getOrNull()
                    .orEmpty().substringBefore(':', "")
            val pass = if (parts.userInfo.contains(':')) parts.userInfo.substringAfter(':') else
                runCatching { String(decodeBase64(parts.userInfo)) }.getOrNull()
                    .orEmpty().substringAfter(':', "")
            if (user.isNotEmpty()) {
                server.put("users", JSONArray().put(JSONObject().put("user", user).put("pass", pass)))
            }
        }
        val settings = JSONObject().put("servers", JSONArray().put(server))
        // Only the "https" scheme gets a TLS stream; allowInsecureDefault is forced to false, so
        // certificate checks are skipped only when the link itself sets allowinsecure or insecure.
        val stream = if (parts.scheme == "https") {
            stream(parts.withDefaultSecurity("tls"), allowInsecureDefault = false)
        } else null
        return Node("http", nameOf(parts, parts.host), parts.host, parts.port,
            outbound("http", settings, stream))
    }

    // --- Shared stream settings ------------------------------------------

    private fun stream(parts: LinkParts, allowInsecureDefault: Boolean): JSONObject? {
        // The network comes from "type", else "net"; a blank path becomes "/".
        return streamFor(
            parts, allowInsecureDefault,
            network = parts.params.one("type", parts.params.one("net")),
            headerType = parts.params.one("headertype"),
            host = parts.params.one("host"),
            path = parts.params.one("path").ifBlank { "/" },
        )
    }

    private fun streamFor(
        parts: LinkParts,
        allowInsecureDefault: Boolean,
        network: String,
        headerType: String,
        host: String,
        path: String,
    ): JSONObject? {
        // Builds streamSettings from Params: first the transport block for the normalized network,
        // then the security block; may throw for an unknown transport or a REALITY link without
        // pbk.
        val p = parts.params
        val net = normalizeNetwork(network)
        val rawSecurity = p.one("security")
        // "xtls" is written as "tls", and any other unknown security value is treated as "none".
        val security = when {
            rawSecurity.isBlank() -> "none"
            rawSecurity == "tls" || rawSecurity == "reality" -> rawSecurity
            rawSecurity == "xtls" -> "tls"
            else -> "none"
        }
        // hdr uses the given header type; when that is blank, it is derived from the type
        // parameter only for TCP, and otherwise is "none".
        val hdr = headerType.ifBlank { if (net == "tcp") p.one("type").let { typeOnly ->
            if (typeOnly == "http") "http" else "none"
        } else "none" }
        // SNI falls back from sni to peer to the Host value.
        val sni = p.one("sni", p.one("peer", host))
        // "alpn=h2,http/1.1" becomes ["h2", "http/1.1"]; repeated alpn keys are merged.
        val alpn = p.splitCsv("alpn")
        val fp = p.one("fp")
        val serviceName = p.one("servicename").ifBlank { p.one("path") }

        // Skip the whole stream block when nothing needs configuring — keeps
        // generated configs minimal for plain TCP links.
        if (security == "none" && net == "tcp" && host.isBlank() && path == "/" && hdr == "none" && network.isBlank()) {
            return null
        }

        val stream = JSONObject().put("network", net)
        when (net) {
            "tcp" -> if (hdr == "http") {
                stream.put(
                    "tcpSettings", JSONObject().put(
                        "header", JSONObject().put("type", "http").put(
                            "request",
                            JSONObject().put("path", JSONArray().put(path))
                                .put("headers", JSONObject().put("Host", if (host.isBlank()) JSONArray() else JSONArray().put(host))),
                        ),
                    ),
                )
            }
            "ws" -> stream.put(
                "wsSettings", JSONObject().put("path", path).apply {
                    // maxEarlyData is set only when "ed" is numeric; a non-numeric value is
                    // dropped.
                    if (host.isNotBlank()) put("headers", JSONObject().put("Host", host))
                    p.one("ed").toIntOrNull()?.let { put("maxEarlyData", it) }
                    p.one("eh").takeIf { it.isNotBlank() }?.let { put("earlyDataHeaderName", it) }
                },
            )
            "grpc" -> stream.put(
                "grpcSettings", JSONObject().put("serviceName", serviceName.ifBlank { "" }).apply {
                    if (host.isNotBlank()) put("authority", host)
                    // multiMode is added only for mode=multi in any case; other modes keep Xray's
                    // default.
                    if (p.one("mode").equals("multi", true)) put("multiMode", true)
                },
            )
            "http" -> stream.put(
                "httpSettings", JSONObject().put("path", path).apply {
                    // A comma-separated host such as "a.com, b.com" becomes ["a.com", "b.com"].
                    if (host.isNotBlank()) put("host", stringArray(host.split(',').map { it.trim() }.filter { it.isNotEmpty() }))
                },
            )
            "httpupgrade" -> stream.put(
                "httpupgradeSettings", JSONObject().put("path", path).apply {
                    if (host.isNotBlank()) put("host", host)
                },
            )
            "xhttp" -> stream.put(
                "xhttpSettings", JSONObject().put("path", path).apply {
                    if (host.isNotBlank()) put("host", host)
                    // Without a mode parameter xhttp gets "auto".
                    p.one("mode", "auto").takeIf { it.isNotBlank() }?.let { put("mode", it) }
                    // "extra" is kept only when it parses as a JSON object; invalid JSON is
                    // dropped without an error.
                    p.one("extra").takeIf { it.isNotBlank() }?.let { extra ->
                        runCatching { JSONObject(extra) }.getOrNull()?.let { put("extra", it) }
                    }
                },
            )
            "kcp" -> stream.put(
                "kcpSettings", JSONObject().put("header", JSONObject().put("type", hdr.ifBlank { "none" }))
                    .apply {
                        // seed, mtu and tti are copied only when present, and mtu and tti only
                        // when numeric.
                        p.one("seed").takeIf { it.isNotBlank() }?.let { put("seed", it) }
                        p.one("mtu").toIntOrNull()?.let { put("mtu", it) }
                        p.one("tti").toIntOrNull()?.let { put("tti", it) }
                    },
            )
            "quic" -> stream.put(
                "quicSettings", JSONObject().put("security", p.one("quicsecurity", "none"))
                    .put("key", p.one("key"))
                    .put("header", JSONObject().put("type", hdr.ifBlank { "none" })),
            )
            else -> {}
        }

        // Set inside the TLS branch from the link's allowinsecure/insecure parameter or the
        // default.
        var insecure = false
        when (security) {
            "tls" -> {
                val tls = JSONObject().apply {
                    if (sni.isNotBlank()) put("serverName", sni)
                    if (alpn.isNotEmpty()) put("alpn", stringArray(alpn))
                    if (fp.isNotBlank()) put("fingerprint", fp)
                    // allowinsecure wins over insecure; "1" or "true" enables it, any other
                    // explicit value such as "0" disables it even when allowInsecureDefault is
                    // true.
                    val allow = p.one("allowinsecure", p.one("insecure"))
                    insecure = when {
                        allow.isBlank() -> allowInsecureDefault
                        allow == "1" || allow == "true" -> true
                        else -> false
                    }
                    if (insecure) put("allowInsecure", true)
                }
                stream.put("security", "tls").put("tlsSettings", tls)
            }
            "reality" -> {
                // REALITY cannot work without the server's public key, so a link without pbk is
                // rejected.
                val publicKey = p.one("pbk")
                if (publicKey.isBlank()) {
                    throw UnsupportedLinkException("REALITY link has no public key (pbk)")
                }
                // Unlike TLS, serverName is always written, even when blank; fingerprint defaults
                // to "chrome" and spiderX to "/".
                stream.put("security", "reality").put(
                    "realitySettings", JSONObject().put("serverName", sni)
                        .put("fingerprint", fp.ifBlank { "chrome" })
                        .put("publicKey", publicKey)
                        .put("shortId", p.one("sid"))
                        .put("spiderX", p.one("spx", "/"))
                        .put("show", false)
                        .apply { p.one("pqv").takeIf { it.isNotBlank() }?.let { put("mldsa65Verify", it) } },
                )
            }
            else -> stream.put("security", "none")
        }
        return stream
    }

    /**
     * Maps transport aliases to Xray network names, for example "websocket" to "ws", "gun" to
     * "grpc", "h2" to "http", "splithttp" to "xhttp" and blank or "raw" to "tcp"; anything else
     * throws. Matching is case-insensitive.
     */
    private fun normalizeNetwork(raw: String): String {
        val net = raw.lowercase()
        return when (net) {
            "tcp", "raw", "" -> "tcp"
            "ws", "websocket" -> "ws"
            "grpc", "gun" -> "grpc"
            "h2", "http" -> "http"
            "httpupgrade" -> "httpupgrade"
            "splithttp", "xhttp" -> "xhttp"
            "kcp", "mkcp" -> "kcp"
            "quic" -> "quic"
            else -> throw UnsupportedLinkException("Transport \"$raw\" is not supported by Prime")
        }
    }

    /**
     * Every outbound gets the fixed TAG_PROXY tag; streamSettings is left out when stream is null.
     */
    private fun outbound(protocol: String, settings: JSONObject, stream: JSONObject?): JSONObject {
        val out = JSONObject()
            .put("tag", TAG_PROXY)
            .put("protocol", protocol)
            .put("settings", settings)
        if (stream != null) out.put("streamSettings", stream)
        return out
    }

    private fun stringArray(values: List<String>): JSONArray {
        val array = JSONArray()
        values.forEach { array.put(it) }
        return array
    }

    /**
     * Display name order: URL fragment, then the remarks parameter, then the fallback (normally
     * the host).
     */
    private fun nameOf(parts: LinkParts, fallback: String): String =
        parts.fragment.ifBlank { parts.params.one("remarks").ifBlank { fallback } }

    // --- Parsing helpers -------------------------------------------------

    /** Raw link split into its URL-ish components before protocol-specific use. */
    private class LinkParts(
        val scheme: String,
        val userInfo: String,
        val host: String,
        val port: Int,
        val params: Params,
        val fragment: String,
        val link: String,
    ) {
        /**
         * Returns this unchanged when security is already set; otherwise copies the params and
         * adds the given security, leaving the original untouched.
         */
        fun withDefaultSecurity(security: String): LinkParts =
            if (params.one("security").isNotBlank()) this else LinkParts(
                scheme, userInfo, host, port,
                Params(buildMap { putAll(params.map); put("security", listOf(security)) }),
                fragment, link,
            )

        companion object {
            /** Splits user-info, host:port, query and fragment without following standard URI rules. */
            fun of(rawLink: String): LinkParts {
                // The fragment is removed first and the query second, so '?' or '@' inside "#name"
                // never affects the host, and '@' inside the query never affects the user info.
                val link = rawLink.trim()
                if (link.isBlank()) throw UnsupportedLinkException("The link is empty")
                val scheme = link.substringBefore("://", "").lowercase()
                if (scheme.isBlank()) throw UnsupportedLinkException("The text is not a share link")
                var rest = link.substringAfter("://")
                val fragment = if (rest.contains('#')) {
                    decodeText(rest.substringAfter('#'))
                } else ""
                rest = rest.substringBefore('#')
                val query = if (rest.contains('?')) {
                    val q = rest.substringAfter('?')
                    rest = rest.substringBefore('?')
                    q
                } else ""
                val params = Params(queryParams(query))
                val userInfo = if (rest.contains('@')) {
                    // Splitting at the last '@' keeps an '@' inside a percent-decoded password in
                    // the user info.
                    val ui = rest.substringBeforeLast('@')
                    rest = rest.substringAfterLast('@')
                    decodeComponent(ui)
                } else ""
                // For "uuid@[2001:db8::1]:8443" the remaining "[2001:db8::1]:8443" gives host
                // "2001:db8::1" and port 8443.
                val (host, port) = splitHostPort(rest)
                if (host.isBlank()) throw UnsupportedLinkException("The link has no address")
                return LinkParts(scheme, userInfo, host, port, params, fragment, link)
            }
        }
    }

    /** Query parameters of a link; keys are lowercased by queryParams. */
    private class Params(val map: Map<String, List<String>>) {
        /**
         * Blank values count as missing: "sni=" returns the default, just like an absent key. Keys
         * must be passed in lowercase because queryParams lowercases them.
         */
        fun one(key: String, default: String = ""): String =
            map[key]?.firstOrNull()?.takeIf { it.isNotBlank() } ?: default
        /**
         * Returns every value of a repeated key, in link order.
         */
        fun all(key: String): List<String> = map[key].orEmpty()
        fun splitCsv(key: String): List<String> =
            all(key).flatMap { it.split(',') }.map { it.trim() }.filter { it.isNotEmpty() }
    }

    private fun splitHostPort(raw: String): Pair<String, Int> {
        // Trailing slashes are removed, so "host:443/" gives port 443.
        val input = raw.trim().trimEnd(*charArrayOf('/'))
        if (input.isBlank()) throw UnsupportedLinkException("The link has no address")
        // Bracketed IPv6: the host is taken between '[' and ']', and a missing or non-numeric port
        // gives 443.
        if (input.startsWith("[")) {
            val host = input.substringAfter('[').substringBefore(']')
            val port = input.substringAfter("]:", "").toIntOrNull()
                ?: input.substringAfterLast(':', "").toIntOrNull()
                ?: 443
            return host to port
        }
        val colon = input.lastIndexOf(':')
        // A host without ':' gets port 443; "example.com:abc" also gets 443, while ":443" is
        // rejected for its empty host.
        if (colon < 0) return input to 443
        val host = input.substring(0, colon)
        val port = input.substring(colon + 1).toIntOrNull() ?: 443
        if (host.isBlank()) throw UnsupportedLinkException("The link has no address")
        return host to port
    }

    private fun queryParams(query: String): Map<String, List<String>> {
        if (query.isBlank()) return emptyMap()
        val out = LinkedHashMap<String, MutableList<String>>()
        // Empty pairs from "&&" are skipped, a pair without '=' gets an empty value, and repeated
        // keys collect their values in order.
        for (pair in query.split(*charArrayOf('&'))) {
            if (pair.isBlank()) continue
            // Only keys are lowercased; values stay as written after percent-decoding.
            val key = pair.substringBefore('=').lowercase()
            val value = decodeComponent(pair.substringAfter('=', ""))
            out.getOrPut(key) { mutableListOf() }.add(value)
        }
        return out
    }

    /** Decodes URL-encoding; returns the input unchanged when it cannot be decoded. */
    fun decodeText(value: String): String =
        runCatching { URLDecoder.decode(value.replace("+", "%2B"), StandardCharsets.UTF_8.name()) }
            .getOrDefault(value)

    fun decodeComponent(value: String): String = decodeText(value)

    /** Standard/URL-safe Base64, padding-optional, whitespace-tolerant. */
    fun decodeBase64(value: String): ByteArray {
        // Removes whitespace and line breaks, turns URL-safe '-' and '_' into '+' and '/', then
        // drops existing padding so it can be rebuilt from the length.
        var v = value.trim().replace("\n", "").replace("\r", "").replace(" ", "")
        v = v.replace('-', '+').replace('_', '/')
        v = v.trimEnd(*charArrayOf('='))
        if (v.isEmpty()) return ByteArray(0)
        // Padding from the remaining length: "YWI" (length 3) becomes "YWI=". A remainder of 1
        // cannot be valid Base64, so it returns an empty array.
        val padded = when (v.length % 4) {
            2 -> v + "=="
            3 -> v + "="
            1 -> return ByteArray(0)
            else -> v
        }
        // Decode errors also give an empty array, so callers see "" rather than an exception.
        return runCatching { Base64.decode(padded, Base64.NO_WRAP) }.getOrDefault(ByteArray(0))
    }

    /** Fails (with a descriptive message) when a link cannot be converted. */
    class UnsupportedLinkException(message: String) : Exception(message)
}
