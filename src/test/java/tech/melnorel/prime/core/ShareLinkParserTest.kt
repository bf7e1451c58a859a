/*
 * Checks that share links of each supported scheme become outbound JSON with the expected user,
 * server and stream settings. It also checks that unsupported links fail with a message naming the
 * cause. The helpers reach into the result: out gives the outbound, stream its streamSettings, and
 * user the first user of the first vnext server. rejects passes only when parse throws
 * UnsupportedLinkException with the given text in its message; any other exception escapes and
 * fails the test.
 */
package tech.melnorel.prime.core

import java.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShareLinkParserTest {
    private val uuid = "11111111-2222-3333-4444-555555555555"

    private fun out(link: String) = ShareLinkParser.parse(link).outbound
    private fun stream(link: String) = out(link).getJSONObject("streamSettings")
    private fun user(o: JSONObject) = o.getJSONObject("settings").getJSONArray("vnext").getJSONObject(0)
        .getJSONArray("users").getJSONObject(0)
    /**
     * Standard padded Base64 of the string's bytes, used to build the vmess, ss and socks links.
     */
    private fun b64(s: String) = Base64.getEncoder().encodeToString(s.toByteArray())
    private fun rejects(link: String, text: String) {
        // fail sits inside the try, but the AssertionError it throws is not an
        // UnsupportedLinkException, so the catch does not swallow it.
        try { ShareLinkParser.parse(link); fail(link) } catch (e: ShareLinkParser.UnsupportedLinkException) {
            assertTrue(e.message, e.message!!.contains(text))
        }
    }

    @Test
    fun vlessRealityOverGrpc() {
        // Query values are percent-decoded: spx=%2Fspider becomes /spider. mode=multi becomes
        // multiMode true, and the path after the port is ignored.
        val o = out("vless://$uuid@a.example:8443/?security=reality&pbk=KEY&sid=ab12&spx=%2Fspider&pqv=PQ&sni=cdn.example&type=grpc&serviceName=svc&mode=multi&flow=xtls-rprx-vision#A+B")
        assertEquals(uuid, user(o).getString("id"))
        assertEquals("xtls-rprx-vision", user(o).getString("flow"))
        val s = o.getJSONObject("streamSettings")
        assertEquals("grpc", s.getString("network"))
        assertEquals("svc", s.getJSONObject("grpcSettings").getString("serviceName"))
        assertTrue(s.getJSONObject("grpcSettings").getBoolean("multiMode"))
        val r = s.getJSONObject("realitySettings")
        // The link has no fp, so the expected fingerprint shows the default of chrome.
        assertEquals(listOf("cdn.example", "chrome", "KEY", "ab12", "/spider", "PQ"),
            listOf("serverName", "fingerprint", "publicKey", "shortId", "spiderX", "mldsa65Verify").map(r::getString))
        assertEquals(8443, o.getJSONObject("settings").getJSONArray("vnext").getJSONObject(0).getInt("port"))
        // The fragment after # becomes the name, with + kept as is rather than turned into a
        // space.
        assertEquals("A+B", ShareLinkParser.parse("vless://$uuid@a.example:1?security=none#A+B").name)
        // A reality link without pbk is refused, with the message mentioning the public key.
        rejects("vless://$uuid@a.example:443?security=reality", "public key")
    }

    @Test
    fun vmessJsonAndUriForms() {
        val json = """{"v":"2","ps":"Vm","add":"v.example","port":"2053","id":"$uuid","aid":"4","scy":"aes-128-gcm",
            "net":"ws","host":"h.example","path":"/ws","tls":"tls","sni":"s.example","fp":"firefox","alpn":"h2,http/1.1"}"""
        // The JSON form of vmess is the whole Base64 body. ps, add, port, aid and scy map to the
        // name, address, port, alterId and security.
        val node = ShareLinkParser.parse("vmess://" + b64(json))
        assertEquals(listOf("Vm", "v.example", "2053"), listOf(node.name, node.address, node.port.toString()))
        val u = user(node.outbound)
        assertEquals(listOf(uuid, "4", "aes-128-gcm"), listOf(u.getString("id"), u.getInt("alterId").toString(), u.getString("security")))
        val s = node.outbound.getJSONObject("streamSettings")
        assertEquals("/ws", s.getJSONObject("wsSettings").getString("path"))
        assertEquals("h.example", s.getJSONObject("wsSettings").getJSONObject("headers").getString("Host"))
        val tls = s.getJSONObject("tlsSettings")
        assertEquals(listOf("s.example", "firefox"), listOf(tls.getString("serverName"), tls.getString("fingerprint")))
        // The comma list in alpn is split into two array entries.
        assertEquals(2, tls.getJSONArray("alpn").length())

        // The URI form of vmess takes its alterId from aid and its security from encryption in the
        // query.
        val uri = user(out("vmess://$uuid@u.example:443?aid=2&encryption=none#U"))
        assertEquals(listOf(uuid, "2", "none"), listOf(uri.getString("id"), uri.getInt("alterId").toString(), uri.getString("security")))
    }

    @Test
    fun everyTransportBuildsItsSettings() {
        fun s(q: String) = stream("vless://$uuid@t.example:443?$q")
        // ed sets maxEarlyData and eh sets earlyDataHeaderName.
        val ws = s("type=ws&path=%2Fp&host=w.example&ed=2048&eh=Sec-WebSocket-Protocol").getJSONObject("wsSettings")
        assertEquals(listOf("/p", "2048", "Sec-WebSocket-Protocol"),
            listOf(ws.getString("path"), ws.getInt("maxEarlyData").toString(), ws.getString("earlyDataHeaderName")))
        // gun is accepted as another name for grpc, and splithttp another name for xhttp.
        assertEquals("grpc", s("type=gun&serviceName=g").getString("network"))
        assertEquals("packet-up", s("type=xhttp&mode=packet-up&path=%2Fx").getJSONObject("xhttpSettings").getString("mode"))
        assertEquals("xhttp", s("type=splithttp").getString("network"))
        // mkcp writes network kcp and copies seed, mtu, tti and the header type into kcpSettings.
        val kcpStream = s("type=mkcp&seed=sd&mtu=1350&tti=20&headerType=wechat-video")
        val kcp = kcpStream.getJSONObject("kcpSettings")
        assertEquals(listOf("kcp", "sd", "1350", "20", "wechat-video"), listOf(kcpStream.getString("network"), kcp.getString("seed"),
            kcp.getInt("mtu").toString(), kcp.getInt("tti").toString(), kcp.getJSONObject("header").getString("type")))
        // h2 splits the comma list of hosts into an array; only the first entry is checked.
        assertEquals("a.example", s("type=h2&host=a.example,b.example").getJSONObject("httpSettings").getJSONArray("host").getString(0))
        assertEquals("u.example", s("type=httpupgrade&host=u.example").getJSONObject("httpupgradeSettings").getString("host"))
        assertEquals("none", s("type=quic").getJSONObject("quicSettings").getString("security"))
        val tcp = s("type=tcp&headerType=http&host=t.example&path=%2Fr").getJSONObject("tcpSettings").getJSONObject("header")
        assertEquals("/r", tcp.getJSONObject("request").getJSONArray("path").getString(0))
        // A link with no type writes no streamSettings key at all.
        assertFalse(out("vless://$uuid@t.example:443").has("streamSettings"))
        // An unknown transport type fails with a message mentioning Transport.
        rejects("vless://$uuid@t.example:443?type=meek", "Transport")
    }

    @Test
    fun trojanShadowsocksSocksAndHttp() {
        // sni turns TLS on and allowInsecure=1 becomes true. The password is percent-decoded, so
        // %40 becomes @, as the servers check below shows.
        val trojan = stream("trojan://pa%40ss@tr.example:443/?sni=sn.example&allowInsecure=1#T")
        assertEquals("tls", trojan.getString("security"))
        assertTrue(trojan.getJSONObject("tlsSettings").getBoolean("allowInsecure"))
        // security=xtls is written out as tls.
        assertEquals("tls", stream("trojan://p@tr.example:443?security=xtls").getString("security"))
        assertEquals("pa@ss", out("trojan://pa%40ss@tr.example:443").getJSONObject("settings")
            .getJSONArray("servers").getJSONObject(0).getString("password"))

        // Two Shadowsocks forms. In the SIP002 form only method:password is Base64, here with its
        // padding removed, and host and port are in clear. The legacy form encodes method,
        // password, host and port together. Both must give the same server fields.
        val sip002 = ShareLinkParser.parse("ss://" + b64("aes-256-gcm:pw").trimEnd('=') + "@ss.example:8388#S")
        val legacy = ShareLinkParser.parse("ss://" + b64("chacha20-ietf-poly1305:pw@ss.example:8389") + "#L")
        listOf(sip002 to "aes-256-gcm", legacy to "chacha20-ietf-poly1305").forEach { (n, method) ->
            val srv = n.outbound.getJSONObject("settings").getJSONArray("servers").getJSONObject(0)
            assertEquals(listOf(method, "pw", "ss.example"), listOf(srv.getString("method"), srv.getString("password"), srv.getString("address")))
            assertEquals("shadowsocks", n.outbound.getString("protocol"))
        }
        // Any plugin parameter makes the link unsupported.
        rejects("ss://" + b64("aes-256-gcm:pw") + "@ss.example:8388?plugin=obfs-local%3Bobfs%3Dhttp", "plugin")

        // The socks credentials come Base64-encoded before the @ and split at the colon into user
        // and pass.
        val socks = out("socks://" + b64("me:pw") + "@so.example:1080").getJSONObject("settings")
            .getJSONArray("servers").getJSONObject(0).getJSONArray("users").getJSONObject(0)
        assertEquals("me:pw", socks.getString("user") + ":" + socks.getString("pass"))
        // The https scheme gives the http protocol with TLS in streamSettings, and the credentials
        // come from the userinfo.
        val https = out("https://me:pw@hp.example:8443/")
        assertEquals("http", https.getString("protocol"))
        assertEquals("tls", https.getJSONObject("streamSettings").getString("security"))
    }

    @Test
    fun unsupportedSchemesNameTheProtocol() {
        // Known but unsupported schemes fail with the protocol named. Unknown ones quote the
        // scheme itself.
        rejects("hy2://pw@h.example:443", "Hysteria2 links are not supported")
        rejects("ssr://abc", "ShadowsocksR")
        rejects("wg://abc@w.example:51820", "WireGuard")
        rejects("foo://x", "Unsupported protocol \"foo\"")
        // isSupported answers false for an unsupported scheme instead of throwing.
        assertFalse(ShareLinkParser.isSupported("hysteria2://x"))
        // decodeBase64 accepts the URL-safe character _ as well as padding.
        assertEquals("hi?", String(ShareLinkParser.decodeBase64("aGk_==")))
    }
}
