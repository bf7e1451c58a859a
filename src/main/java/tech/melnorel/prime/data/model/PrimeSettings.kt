/*
 * Holds the app's whole configuration as one immutable serializable value, with a default for
 * every field, covering routing, DNS, proxy ports, smart connect and balancer, speed test, logging
 * and per-app package lists. Changes are made by copying with new values, and the two getters at
 * the end are derived from that state.
 */
package tech.melnorel.prime.data.model

import kotlinx.serialization.Serializable

/**
 * Since every constructor parameter has a default, kotlinx serialization treats all fields as
 * optional, so decoding fills in any missing keys.
 */
@Serializable
data class PrimeSettings(
    val routingMode: RoutingMode = RoutingMode.RULES,
    val coreMode: CoreMode = CoreMode.VPN,
    val theme: ThemeMode = ThemeMode.DARK,

    val mtu: Int = 1500,
    val ipv6: Boolean = false,
    val bypassLan: Boolean = true,
    val bypassRu: Boolean = true,
    val blockAds: Boolean = true,
    val blockQuic: Boolean = false,
    val sniffing: Boolean = true,

    val dnsRemote: String = "https://dns.google/dns-query",
    val dnsDirect: String = "77.88.8.8",
    val fragment: FragmentSettings = FragmentSettings(),
    val mux: MuxSettings = MuxSettings(),
    val socksPort: Int = 10808,
    val httpPort: Int = 10809,
    val lanAccess: Boolean = false,

    val subscriptionAutoUpdateHours: Int = 1,

    // Smart connect, balancer and speed test settings.
    val smartConnect: Boolean = false,
    val smartConnectCandidates: Int = 5,
    val balancerMode: BalancerMode = BalancerMode.OFF,
    val balancerMaxNodes: Int = 12,
    val observatoryIntervalSeconds: Int = 30,
    val speedTestUrl: String = "https://speed.cloudflare.com/__down?bytes=10000000",
    val speedTestBytes: Long = 10_000_000,
    val speedTestTimeoutMs: Long = 8000,

    val logLevel: String = "warning",
    val startOnBoot: Boolean = false,
    val telemetryEnabled: Boolean = true,

    val excludedPackages: List<String> = emptyList(),
    val includedPackages: List<String> = emptyList(),

    val allowInsecure: Boolean = false,
) {
    /**
     * Computed on each read with no backing field, so it is not serialized and always follows
     * routingMode; the default RULES mode gives true.
     */
    val tunnelEnabled: Boolean get() = routingMode != RoutingMode.DIRECT
    /**
     * A fixed list built on each call; the default logLevel "warning" is its third entry.
     */
    val logLevels: List<String> get() = listOf("none", "error", "warning", "info", "debug")
}
