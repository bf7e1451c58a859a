/*
 * Turns a stored Profile plus PrimeSettings into Xray JSON config text for three uses: a ping
 * check, a speed test behind a loopback SOCKS inbound, and the full running config with TUN, SOCKS
 * and HTTP inbounds. Each builder assembles org.json trees from shared helpers for proxy
 * outbounds, routing rules, DNS and policy. Proxy outbounds are parsed from the profile's share
 * link by ShareLinkParser and then given mux and fragment dialing. Outbound tags tie the parts
 * together: routing rules, the balancer, the observatory and the fragment dialerProxy refer to
 * outbounds only by the tag constants at the bottom. Profiles marked as custom JSON skip link
 * parsing; instead, Prime-managed parts are merged into the user's document.
 */
package tech.melnorel.prime.core

import org.json.JSONArray
import org.json.JSONObject
import tech.melnorel.prime.data.model.BalancerMode
import tech.melnorel.prime.data.model.PrimeSettings
import tech.melnorel.prime.data.model.Profile
import tech.melnorel.prime.data.model.RoutingMode
import tech.melnorel.prime.data.model.locationLabel

/**
 * Builds a complete Xray JSON configuration from a [Profile] and [PrimeSettings].
 */
object XrayConfigBuilder {

    /**
     * Tag of the TUN inbound; customRoot checks for it so a user document never gets a second TUN
     * inbound.
     */
    private const val TUN_TAG = "tun"
    private const val TUN_DEVICE = "xray0"

    // Fixed TUN tunnel addresses.
    private const val TUN_ADDRESS = "10.1.10.1"
    private const val TUN_ADDRESS6 = "fc00::1"
    private const val TUN_DNS = "10.1.10.2"

    /**
     * These accessors expose the fixed constants, so code outside this object can use the same
     * values the generated config assumes.
     */
    fun tunAddress(): String = TUN_ADDRESS

    fun tunAddress6(): String = TUN_ADDRESS6

    fun tunDevice(): String = TUN_DEVICE

    fun tunDnsAddress(): String = TUN_DNS

    /**
     * Builds a minimal config with only log and outbounds: no inbounds, routing or DNS, so the
     * proxy, placed first, is the default outbound.
     */
    fun buildPingConfig(profile: Profile, settings: PrimeSettings): String {
        // Advanced JSON profiles keep their own outbounds; an unparsable document is returned unchanged.
        if (profile.isCustomJson) {
            // The getOrElse block returns from buildPingConfig itself, so a parse failure yields
            // the raw text; otherwise apply edits the parsed object in place and replaces any user
            // log section.
            return runCatching { JSONObject(profile.json) }.getOrElse { return profile.json }.apply {
                // The ping config runs without local inbounds.
                remove("inbounds")
                put("log", JSONObject().put("loglevel", "warning"))
            }.toString()
        }
        val root = JSONObject()
        root.put("log", JSONObject().put("loglevel", "warning"))
        val outbounds = JSONArray()
        outbounds.put(taggedProxyOutbound(profile, settings, PROXY_TAG))
        if (settings.fragment.enabled) {
            // Appended so the dialerProxy "fragment" that taggedProxyOutbound wrote into the proxy
            // has an outbound to resolve to.
            outbounds.put(fragmentOutbound(settings))
        }
        root.put("outbounds", outbounds)
        return root.toString()
    }

    /**
     * Config for a speed test: a loopback SOCKS inbound on [socksPort] in front of the profile's proxy.
     */
    fun buildSpeedConfig(profile: Profile, settings: PrimeSettings, socksPort: Int): String {
        // A share link that fails to parse is not caught here, unlike in the balancer loop of
        // build, so the failure leaves this method.
        val proxy = taggedProxyOutbound(profile, settings, PROXY_TAG)
        // A single loopback SOCKS inbound with no auth and UDP off; it has no sniffing block.
        val inbounds = JSONArray().put(
            JSONObject()
                .put("tag", SPEED_SOCKS_TAG)
                .put("protocol", "socks")
                .put("listen", "127.0.0.1")
                .put("port", socksPort)
                .put(
                    "settings",
                    JSONObject()
                        .put("auth", "noauth")
                        .put("udp", false)
                )
        )
        // There is no routing section, so the proxy must stay first to be the default outbound;
        // direct follows it.
        val outbounds = JSONArray()
            .put(proxy)
            .put(freedomOutbound(DIRECT_TAG))
        if (settings.fragment.enabled) outbounds.put(fragmentOutbound(settings))
        return JSONObject()
            .put("log", JSONObject().put("loglevel", "warning"))
            .put("inbounds", inbounds)
            .put("outbounds", outbounds)
            .toString()
    }

    /**
     * Returns the config pretty-printed with indent 2, the tag traffic is attributed to (balancer
     * or proxy) and any non-fatal warnings. A null logFile becomes an empty error path.
     */
    fun build(
        profile: Profile,
        settings: PrimeSettings,
        includeTun: Boolean,
        logFile: String? = null,
        pool: List<Profile> = emptyList(),
    ): BuiltConfig {
        // Collects non-fatal problems, such as skipped balancer members, for the caller to show.
        val warnings = mutableListOf<String>()

        // Shared by both paths; the custom path overwrites the user's log section with it.
        val log = JSONObject()
            .put("loglevel", settings.logLevel)
            .put("access", "none")
            .put("dnsLog", false)
            // Empty means no log file.
            .put("error", logFile.orEmpty())

        // Advanced profile: a full Xray config authored by the user.
        if (profile.isCustomJson) {
            // The custom path always reports PROXY_TAG as the outbound tag, whatever tags the
            // document uses.
            val root = customRoot(profile, settings, includeTun, log, warnings)
            return BuiltConfig(root.toString(2), PROXY_TAG, warnings)
        }

        // The selected profile goes first; custom JSON and unreachable profiles are left out.
        val reachablePool = pool.filter { !it.isCustomJson && !it.isUnreachable }
        // compareByDescending on a Boolean puts true first and sortedWith is stable, so pool [A,
        // B, C] with profile B gives [B, A, C]. The selected profile is a member only if it is in
        // the pool and passes the filter.
        val members = reachablePool
            .sortedWith(compareByDescending { it.id == profile.id })
        // Balancing needs a mode other than OFF, a routing mode other than DIRECT and at least two
        // candidates before any link is parsed.
        val useBalancer = settings.balancerMode != BalancerMode.OFF &&
            settings.routingMode != RoutingMode.DIRECT && members.size >= 2

        // Proxy outbounds: a single "proxy" tag, or proxy, proxy-1..N-1 with the preferred link first.
        // Members whose links fail to parse are skipped with a warning; the first member that
        // builds takes the "proxy" tag.
        val memberTags = mutableListOf<String>()
        val proxies = JSONArray()
        // Tags come from the member index, so numbering can skip: if B fails in [B, A, C], A takes
        // "proxy" and C becomes "proxy-2".
        if (useBalancer) {
            members.forEachIndexed { index, member ->
                val tag = if (memberTags.isEmpty()) PROXY_TAG else "proxy-$index"
                // runCatching turns any parse failure into null, so one bad link does not abort
                // the whole build.
                val built = runCatching { taggedProxyOutbound(member, settings, tag) }.getOrNull()
                if (built == null) {
                    warnings += "Локация ${member.locationLabel} пропущена в балансировщике"
                } else {
                    proxies.put(built)
                    memberTags += tag
                }
            }
        } else {
            // Without balancing, a parse failure of the selected profile propagates out of build.
            proxies.put(taggedProxyOutbound(profile, settings, PROXY_TAG))
            memberTags += PROXY_TAG
        }
        // Failures can leave fewer than two built members; then no balancer, observatory or
        // balancer routing is emitted, and routing falls back to the plain proxy form.
        val balancerTag = if (useBalancer && memberTags.size >= 2) BALANCER_TAG else null

        val routingPrimary = if (balancerTag != null) BALANCER_TAG else PROXY_TAG

        val root = JSONObject()
        root.put("log", log)
        // An empty stats object, together with the policy levels below, turns on Xray's traffic
        // counters.
        root.put("stats", JSONObject())
        root.put("policy", policy())

        val inbounds = JSONArray()
        // The TUN inbound is optional; SOCKS and HTTP are always present.
        if (includeTun) inbounds.put(tunInbound(settings))
        inbounds.put(socksInbound(settings))
        inbounds.put(httpInbound(settings))
        root.put("inbounds", inbounds)

        root.put("outbounds", outbounds(proxies, settings))

        if (balancerTag != null) {
            // The observatory and the balancer's selector receive the same memberTags list, so
            // every probed outbound is also selectable.
            root.put("observatory", observatory(memberTags, settings))
            root.put("routing", routing(settings, PROXY_TAG, balancerTag, memberTags))
        } else {
            root.put("routing", routing(settings))
        }
        root.put("dns", dns(settings))

        return BuiltConfig(root.toString(2), routingPrimary, warnings)
    }

    /**
     * Health-probe observatory: a no-content HTTPS probe per balanced outbound.
     */
    private fun observatory(memberTags: List<String>, settings: PrimeSettings): JSONObject {
        // Clamped to 5..600 seconds: 2 becomes "5s", 900 becomes "600s".
        val interval = settings.observatoryIntervalSeconds.coerceIn(5, 600)
        return JSONObject()
            .put("subjectSelector", JSONArray().apply { memberTags.forEach { put(it) } })
            .put("probeURL", ShareLinkParser.PING_URL)
            .put("probeInterval", "${interval}s")
            .put("enableConcurrency", true)
    }

    /**
     * build creates a balancer only when the mode is not OFF, so the OFF branch only completes the
     * when and is not reached.
     */
    private fun strategyType(mode: BalancerMode): String = when (mode) {
        BalancerMode.ROUND_ROBIN -> "roundRobin"
        BalancerMode.LEAST_PING -> "leastPing"
        BalancerMode.RANDOM -> "random"
        BalancerMode.OFF -> "roundRobin"
    }

    /**
     * With sniffing on, the HTTP, TLS and QUIC domain is read from traffic; routeOnly false lets
     * it replace the destination address, not just guide routing.
     */
    private fun sniffing(settings: PrimeSettings): JSONObject =
        if (settings.sniffing) {
            JSONObject()
                .put("enabled", true)
                .put("destOverride", JSONArray().put("http").put("tls").put("quic"))
                .put("routeOnly", false)
        } else {
            JSONObject().put("enabled", false)
        }

    /**
     * The device name and MTU come from the constant and settings; userLevel 8 ties this inbound
     * to policy level "8".
     */
    private fun tunInbound(settings: PrimeSettings): JSONObject {
        return JSONObject()
            .put("tag", TUN_TAG)
            .put("protocol", "tun")
            .put(
                "settings",
                JSONObject()
                    .put("name", TUN_DEVICE)
                    .put("mtu", settings.mtu)
                    // Matches policy level "8".
                    .put("userLevel", 8),
            )
            .put("sniffing", sniffing(settings))
    }

    /**
     * lanAccess binds the SOCKS and HTTP inbounds on all interfaces instead of loopback only.
     */
    private fun listenAddress(settings: PrimeSettings): String =
        if (settings.lanAccess) "0.0.0.0" else "127.0.0.1"

    /**
     * Unlike the speed-test inbound, this one relays UDP and sniffs traffic.
     */
    private fun socksInbound(settings: PrimeSettings): JSONObject =
        JSONObject()
            .put("tag", SOCKS_TAG)
            .put("protocol", "socks")
            .put("listen", listenAddress(settings))
            .put("port", settings.socksPort)
            .put(
                "settings",
                JSONObject()
                    .put("auth", "noauth")
                    .put("udp", true),
            )
            .put("sniffing", sniffing(settings))

    private fun httpInbound(settings: PrimeSettings): JSONObject =
        JSONObject()
            .put("tag", HTTP_TAG)
            .put("protocol", "http")
            .put("listen", listenAddress(settings))
            .put("port", settings.httpPort)
            .put(
                "settings",
                JSONObject()
                    .put("allowTransparent", false)
                    .put("userLevel", 0),
            )
            .put("sniffing", sniffing(settings))

    /**
     * Proxies and the direct outbound, then the block and DNS outbounds, plus the fragment
     * outbound appended last when enabled (referenced by tag from streamSettings.sockopt.dialerProxy).
     */
    private fun outbounds(proxies: JSONArray, settings: PrimeSettings): JSONArray {
        // Order matters because Xray sends unmatched traffic to the first outbound.
        val arr = JSONArray()
        // The first outbound is the default one: direct in DIRECT mode, otherwise the proxies.
        when (settings.routingMode) {
            // DIRECT mode puts direct first; routing then adds no catch-all rule, so unmatched
            // traffic leaves directly.
            RoutingMode.DIRECT -> {
                arr.put(freedomOutbound(DIRECT_TAG))
                for (i in 0 until proxies.length()) arr.put(proxies.getJSONObject(i))
            }
            else -> {
                for (i in 0 until proxies.length()) arr.put(proxies.getJSONObject(i))
                arr.put(freedomOutbound(DIRECT_TAG))
            }
        }
        // Blackhole outbound targeted by the ad and QUIC blocking rules.
        arr.put(JSONObject().put("tag", BLOCK_TAG).put("protocol", "blackhole").put("settings", JSONObject()))
        // Targeted by the port 53 routing rule.
        arr.put(JSONObject().put("tag", DNS_OUT_TAG).put("protocol", "dns").put("settings", JSONObject()))
        // Must exist whenever applyFragment set dialerProxy on the proxies, and both use the same
        // settings flag.
        if (settings.fragment.enabled) {
            arr.put(fragmentOutbound(settings))
        }
        return arr
    }

    private fun freedomOutbound(tag: String): JSONObject =
        JSONObject().put("tag", tag).put("protocol", "freedom").put("settings", JSONObject())

    // A fresh proxy with a caller-chosen tag — balanced pools need one per member.
    private fun taggedProxyOutbound(
        profile: Profile,
        settings: PrimeSettings,
        tag: String,
    ): JSONObject {
        // Each call parses the link again, so every balancer member gets its own outbound object;
        // the parsed outbound is then tagged and edited in place.
        val node = ShareLinkParser.parse(profile.link, settings.allowInsecure)
        return node.outbound.put("tag", tag).also {
            // Mux and fragment are applied per proxy, so balancer members all share the same
            // settings.
            applyMux(it, settings)
            if (settings.fragment.enabled) applyFragment(it, settings)
        }
    }

    private fun applyMux(proxy: JSONObject, settings: PrimeSettings) {
        // Nothing is written when mux is off, so the outbound keeps whatever the parser produced.
        if (!settings.mux.enabled) return
        proxy.put(
            "mux",
            JSONObject()
                .put("enabled", true)
                .put("concurrency", settings.mux.concurrency)
                .put("xudpConcurrency", settings.mux.xudpConcurrency)
                .put("xudpProxyUDP443", settings.mux.xudpProxyUDP443),
        )
    }

    /**
     * A `freedom` outbound tagged "fragment" with the fragment settings; proxies dial through it
     * via `streamSettings.sockopt.dialerProxy`. Blank settings fall back to defaults.
     */
    private fun fragmentOutbound(settings: PrimeSettings): JSONObject {
        val f = settings.fragment
        // Blank fields fall back one by one: a blank length becomes "100-200" while the other
        // fields keep their values.
        val packets = f.packets.ifBlank { "tlshello" }
        val length = f.length.ifBlank { "100-200" }
        val interval = f.interval.ifBlank { "10-20" }
        val fragment = JSONObject()
            .put("packets", packets)
            .put("length", length)
            .put("interval", interval)
        return JSONObject()
            .put("tag", FRAGMENT_TAG)
            .put("protocol", "freedom")
            .put("settings", JSONObject().put("fragment", fragment))
    }

    private fun applyFragment(proxy: JSONObject, settings: PrimeSettings) {
        // Creates streamSettings and sockopt only when they are missing, keeping parser-set
        // fields; any existing dialerProxy is replaced.
        val stream = proxy.optJSONObject("streamSettings") ?: JSONObject().also {
            proxy.put("streamSettings", it)
        }
        val sockopt = stream.optJSONObject("sockopt") ?: JSONObject().also {
            stream.put("sockopt", it)
        }
        sockopt.put("dialerProxy", FRAGMENT_TAG)
    }

    /**
     * Levels "0" and "8" carry identical limits and per-user stats; "system" enables inbound and
     * outbound counters.
     */
    private fun policy(): JSONObject = JSONObject()
        .put(
            "levels",
            JSONObject()
                // userLevel 8 is the TUN inbound's level; level 0 is the default.
                .put(
                    "0",
                    JSONObject()
                        .put("statsUserUplink", true)
                        .put("statsUserDownlink", true)
                        .put("handshake", 4)
                        .put("connIdle", 300)
                        .put("uplinkOnly", 2)
                        .put("downlinkOnly", 2)
                        .put("bufferSize", 0),
                )
                .put(
                    "8",
                    JSONObject()
                        .put("statsUserUplink", true)
                        .put("statsUserDownlink", true)
                        .put("handshake", 4)
                        .put("connIdle", 300)
                        .put("uplinkOnly", 2)
                        .put("downlinkOnly", 2)
                        .put("bufferSize", 0),
                ),
        )
        .put(
            "system",
            JSONObject()
                .put("statsInboundUplink", true)
                .put("statsInboundDownlink", true)
                .put("statsOutboundUplink", true)
                .put("statsOutboundDownlink", true),
        )

    /** Base routing rule; callers `.put` their matcher fields (domain/ip/port/network...). */
    private fun field(): JSONObject = JSONObject().put("type", "field")

    /**
     * Catch-all rule for TCP and UDP, sent to the balancer when there is one, otherwise to [proxyTag].
     */
    private fun catchAll(proxyTag: String, balancerTag: String?): JSONObject {
        // "tcp,udp" matches every connection, so this rule must come last in any rule list.
        val rule = field().put("network", "tcp,udp")
        // A rule takes either balancerTag or outboundTag, never both.
        if (balancerTag != null) rule.put("balancerTag", balancerTag)
        else rule.put("outboundTag", proxyTag)
        return rule
    }

    /**
     * The defaults give routing without a balancer, used by the non-balanced and custom paths.
     */
    private fun routing(
        settings: PrimeSettings,
        proxyTag: String = PROXY_TAG,
        balancerTag: String? = null,
        balancerMembers: List<String> = emptyList(),
    ): JSONObject {
        // Rules are matched in order, so bypass rules come before the block rules and the
        // catch-all. GLOBAL uses AsIs; other modes use IPIfNonMatch, which resolves a domain
        // matched by no domain rule so the IP rules can still apply.
        val rules = JSONArray()
        // Port 53 goes to the DNS outbound.
        rules.put(field().put("port", "53").put("outboundTag", DNS_OUT_TAG))

        if (settings.routingMode == RoutingMode.RULES) {
            // Private domains and private IP ranges both go direct, covering traffic with or
            // without a domain.
            if (settings.bypassLan) {
                rules.put(
                    field()
                        .put("domain", JSONArray().put("geosite:private"))
                        .put("outboundTag", DIRECT_TAG),
                )
                // geoip:private plus the literal private, loopback, ULA and link-local ranges.
                rules.put(
                    field()
                        .put(
                            "ip",
                            JSONArray().put("geoip:private").put("10.0.0.0/8").put("172.16.0.0/12")
                                .put("192.168.0.0/16").put("127.0.0.0/8").put("fc00::/7").put("fe80::/10"),
                        )
                        .put("outboundTag", DIRECT_TAG),
                )
            }
            if (settings.bypassRu) {
                // geosite:category-ru plus regexp rules for .ru, .su and .рф (xn--p1ai).
                rules.put(
                    field()
                        .put(
                            "domain",
                            JSONArray()
                                .put("geosite:category-ru")
                                .put("regexp:.*\\.ru$")
                                .put("regexp:.*\\.su$")
                                .put("regexp:.*\\.xn--p1ai$"),
                        )
                        .put("outboundTag", DIRECT_TAG),
                )
                // IP-based rule for destinations reached without a domain.
                rules.put(
                    field().put("ip", JSONArray().put("geoip:ru")).put("outboundTag", DIRECT_TAG),
                )
            }
            // Matching ad domains go to the blackhole outbound.
            if (settings.blockAds) {
                rules.put(
                    field()
                        .put("domain", JSONArray().put("geosite:category-ads-all"))
                        .put("outboundTag", BLOCK_TAG),
                )
            }
            // Placed after the bypass rules, so UDP 443 to LAN or bypassed destinations still goes
            // direct and only the rest is blocked.
            if (settings.blockQuic) {
                rules.put(field().put("network", "udp").put("port", "443").put("outboundTag", BLOCK_TAG))
            }
            // Everything else → proxy.
            rules.put(catchAll(proxyTag, balancerTag))
        } else if (settings.routingMode == RoutingMode.GLOBAL && balancerTag != null) {
            // Global + balancing: a catch-all to the balancer.
            rules.put(catchAll(proxyTag, balancerTag))
        }
        // Otherwise no catch-all: traffic goes to the first outbound.

        val routing = JSONObject()
            .put("domainStrategy", if (settings.routingMode == RoutingMode.GLOBAL) "AsIs" else "IPIfNonMatch")
            .put("rules", rules)
        // The balancer picks among the members by strategy and uses the proxy tag as fallback.
        if (balancerTag != null && balancerMembers.size >= 2) {
            routing.put(
                "balancers",
                JSONArray().put(
                    JSONObject()
                        .put("tag", balancerTag)
                        .put(
                            "selector",
                            JSONArray().apply { balancerMembers.forEach { put(it) } },
                        )
                        .put("strategy", JSONObject().put("type", strategyType(settings.balancerMode)))
                        .put("fallbackTag", proxyTag),
                ),
            )
        }
        return routing
    }

    private fun dns(settings: PrimeSettings): JSONObject {
        // Blank settings fall back to the built-in remote and direct resolvers.
        val remote = settings.dnsRemote.ifBlank { "https://1.1.1.1/dns-query" }
        val direct = settings.dnsDirect.ifBlank { "77.88.8.8" }

        // The first server covers the broad geolocation list, the second the domestic and private
        // zones, and the last has no domain list and serves as the fallback.
        val servers = JSONArray()
            // Remote DoH for everything not domestic.
            servers.put(
                JSONObject()
                    .put("address", remote)
                    .put("domains", JSONArray().put("geosite:geolocation-!cn"))
                    .put("skipFallback", true),
            )
            // Domestic resolver for CN / RU / private zones.
            servers.put(
                JSONObject()
                    .put("address", direct)
                    .put(
                        "domains",
                        JSONArray().put("geosite:cn").put("geosite:category-ru").put("geosite:private"),
                    )
                    .put("skipFallback", true),
            )
            // Final fallback.
            servers.put(JSONObject().put("address", direct.ifBlank { "77.88.8.8" }))

        // queryStrategy UseIPv4 keeps resolution to A records when IPv6 is off.
        return JSONObject()
            .put("servers", servers)
            .put("queryStrategy", if (settings.ipv6) "UseIP" else "UseIPv4")
            .put("disableCache", false)
            .put("disableFallback", false)
            .put("disableFallbackIfMatch", false)
    }

    /** Advanced profile: parse the stored Xray JSON and add the missing Prime-managed parts. */
    private fun customRoot(
        profile: Profile,
        settings: PrimeSettings,
        includeTun: Boolean,
        log: JSONObject,
        warnings: MutableList<String>,
    ): JSONObject {
        // Unlike buildPingConfig, invalid stored JSON fails here with an IllegalArgumentException
        // carrying the parser's message.
        val root = runCatching { JSONObject(profile.json) }
            .getOrElse { throw IllegalArgumentException("The saved Xray JSON is not valid: ${it.message}") }

        // The log section is always replaced; stats and policy are added only if absent.
        root.put("log", log)
        if (root.optJSONObject("stats") == null) root.put("stats", JSONObject())
        if (root.optJSONObject("policy") == null) root.put("policy", policy())

        // Only the TUN inbound is added, and only once; the user's inbounds are kept and no SOCKS
        // or HTTP inbounds are added.
        val inbounds = root.optJSONArray("inbounds") ?: JSONArray()
        if (includeTun && !hasTag(inbounds, TUN_TAG)) inbounds.put(tunInbound(settings))
        root.put("inbounds", inbounds)

        val outbounds = root.optJSONArray("outbounds") ?: JSONArray()
        // Direct, block and dns-out are appended when missing, so the generated routing rules
        // always have valid targets.
        if (!hasTag(outbounds, DIRECT_TAG)) outbounds.put(freedomOutbound(DIRECT_TAG))
        if (!hasTag(outbounds, BLOCK_TAG)) {
            outbounds.put(
                JSONObject().put("tag", BLOCK_TAG).put("protocol", "blackhole").put("settings", JSONObject()),
            )
        }
        if (!hasTag(outbounds, DNS_OUT_TAG)) {
            outbounds.put(JSONObject().put("tag", DNS_OUT_TAG).put("protocol", "dns").put("settings", JSONObject()))
        }
        root.put("outbounds", outbounds)

        if (root.optJSONObject("routing") == null) {
            // Picks "proxy" if present, else the first outbound's tag: outbounds [out-a, direct]
            // give "out-a".
            val primary = if (hasTag(outbounds, PROXY_TAG)) PROXY_TAG else outbounds.optJSONObject(0)?.optString("tag").orEmpty()
            // With no usable tag, the document keeps no routing section.
            if (primary.isNotBlank()) root.put("routing", routing(settings, primary))
        }
        // DNS is generated only when the user supplied none.
        if (root.optJSONObject("dns") == null) root.put("dns", dns(settings))

        warnings += "Advanced profile: the JSON document is used as is."
        return root
    }

    /**
     * Entries that are not objects, or that lack a tag, never match.
     */
    private fun hasTag(array: JSONArray, tag: String): Boolean {
        for (i in 0 until array.length()) {
            if (array.optJSONObject(i)?.optString("tag") == tag) return true
        }
        return false
    }

    /**
     * config is the JSON text, outboundTag the tag the caller treats as primary, warnings the
     * messages collected during the build.
     */
    data class BuiltConfig(val config: String, val outboundTag: String, val warnings: List<String>)

    /**
     * The only public tag constant; every other tag stays inside this object.
     */
    const val BALANCER_TAG = "balancer"
    private const val PROXY_TAG = "proxy"
    private const val DIRECT_TAG = "direct"
    private const val BLOCK_TAG = "block"
    private const val DNS_OUT_TAG = "dns-out"
    private const val FRAGMENT_TAG = "fragment"
    private const val SOCKS_TAG = "socks"
    private const val SPEED_SOCKS_TAG = "speed-socks"
    private const val HTTP_TAG = "http"
}
