/*
 * Builds full configs from profiles and settings and checks the resulting JSON. It covers inbound
 * and outbound tags for each routing mode, the balancer over a pool of profiles, the fragment
 * dialer and the loopback speed-test config. build always requests a tun inbound and defaults to
 * profile a with an empty pool.
 */
package tech.melnorel.prime.core

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tech.melnorel.prime.data.model.BalancerMode
import tech.melnorel.prime.data.model.FragmentSettings
import tech.melnorel.prime.data.model.PrimeSettings
import tech.melnorel.prime.data.model.Profile
import tech.melnorel.prime.data.model.RoutingMode

@RunWith(RobolectricTestRunner::class)
class XrayConfigBuilderTest {
    /**
     * The profiles differ only in id and host. Each uses a TLS vless link, so every one of them
     * builds.
     */
    private fun profile(id: String, host: String) =
        Profile(id, id, link = "vless://11111111-2222-3333-4444-555555555555@$host:443?security=tls#$id")
    private val a = profile("a", "a.example")
    private val b = profile("b", "b.example")

    private fun tags(arr: JSONArray) = (0 until arr.length()).map { arr.getJSONObject(it).getString("tag") }
    private fun build(settings: PrimeSettings, pool: List<Profile> = emptyList(), p: Profile = a) =
        XrayConfigBuilder.build(p, settings, includeTun = true, pool = pool)
    private fun root(c: XrayConfigBuilder.BuiltConfig) = JSONObject(c.config)

    @Test
    fun eachRoutingModeRoutesItsWay() {
        // In RULES mode the DNS rule comes first and the catch-all proxy rule last, with country
        // IP and ad site lists in between. The domain strategy is IPIfNonMatch.
        val rules = root(build(PrimeSettings(routingMode = RoutingMode.RULES, blockQuic = true)))
        assertEquals(listOf("tun", "socks", "http"), tags(rules.getJSONArray("inbounds")))
        assertEquals(listOf("proxy", "direct", "block", "dns-out"), tags(rules.getJSONArray("outbounds")))
        val r = rules.getJSONObject("routing").getJSONArray("rules")
        assertEquals("dns-out", r.getJSONObject(0).getString("outboundTag"))
        assertEquals("proxy", r.getJSONObject(r.length() - 1).getString("outboundTag"))
        assertTrue(r.toString().contains("geoip:ru") && r.toString().contains("geosite:category-ads-all"))
        assertEquals("IPIfNonMatch", rules.getJSONObject("routing").getString("domainStrategy"))

        // GLOBAL mode leaves a single rule and uses AsIs, so no domains are resolved for routing.
        val global = root(build(PrimeSettings(routingMode = RoutingMode.GLOBAL)))
        assertEquals(1, global.getJSONObject("routing").getJSONArray("rules").length())
        assertEquals("AsIs", global.getJSONObject("routing").getString("domainStrategy"))

        val direct = root(build(PrimeSettings(routingMode = RoutingMode.DIRECT)))
        // DIRECT mode moves the direct outbound ahead of proxy and keeps a single rule.
        assertEquals(listOf("direct", "proxy", "block", "dns-out"), tags(direct.getJSONArray("outbounds")))
        assertEquals(1, direct.getJSONObject("routing").getJSONArray("rules").length())
    }

    @Test
    fun balancerNeedsTwoBuildableMembers() {
        // The requested interval of 2 seconds comes out as probeInterval 5s, as asserted below.
        val s = PrimeSettings(balancerMode = BalancerMode.LEAST_PING, observatoryIntervalSeconds = 2)
        // Pool order b, a gives the selector proxy, proxy-1, and the config's outbound tag becomes
        // the balancer tag.
        val built = build(s, pool = listOf(b, a))
        assertEquals(XrayConfigBuilder.BALANCER_TAG, built.outboundTag)
        val balancer = root(built).getJSONObject("routing").getJSONArray("balancers").getJSONObject(0)
        assertEquals("[\"proxy\",\"proxy-1\"]", balancer.getJSONArray("selector").toString())
        assertEquals("leastPing", balancer.getJSONObject("strategy").getString("type"))
        assertEquals("5s", root(built).getJSONObject("observatory").getString("probeInterval"))

        // The hy2 link cannot be built, so the pool of a and broken has only one buildable member.
        // The result is the plain proxy tag, one warning, and no observatory.
        val broken = Profile("c", "c", link = "hy2://x@c.example:443")
        val fallback = build(s, pool = listOf(a, broken))
        assertEquals("proxy", fallback.outboundTag)
        assertEquals(1, fallback.warnings.size)
        assertFalse(root(fallback).has("observatory"))

        // The first member that builds takes the "proxy" tag that routing points at.
        val c = profile("c", "c.example")
        // The active profile itself is broken. Tags follow pool positions, so b becomes proxy and
        // c becomes proxy-2, while index 1 is skipped.
        val brokenFirst = root(build(s, pool = listOf(broken, b, c), p = broken))
        assertEquals(listOf("proxy", "proxy-2"), tags(brokenFirst.getJSONArray("outbounds")).take(2))
        assertEquals("[\"proxy\",\"proxy-2\"]", brokenFirst.getJSONObject("routing").getJSONArray("balancers")
            .getJSONObject(0).getJSONArray("selector").toString())
    }

    @Test
    fun fragmentDialsThroughItsOutboundAndSpeedConfigListensOnLoopback() {
        // An empty length falls back to 100-200. The proxy outbound dials through the fragment
        // outbound, which is appended last.
        val c = root(build(PrimeSettings(fragment = FragmentSettings(enabled = true, length = ""))))
        val outbounds = c.getJSONArray("outbounds")
        assertEquals("fragment", outbounds.getJSONObject(0).getJSONObject("streamSettings")
            .getJSONObject("sockopt").getString("dialerProxy"))
        val fragment = outbounds.getJSONObject(outbounds.length() - 1)
        assertEquals("100-200", fragment.getJSONObject("settings").getJSONObject("fragment").getString("length"))

        val speed = JSONObject(XrayConfigBuilder.buildSpeedConfig(a, PrimeSettings(), 10999))
        val inbound = speed.getJSONArray("inbounds").getJSONObject(0)
        assertEquals("127.0.0.1:10999", inbound.getString("listen") + ":" + inbound.getInt("port"))
    }
}
