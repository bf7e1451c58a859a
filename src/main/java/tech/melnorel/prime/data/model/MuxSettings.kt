/*
 * Serializable mux settings, off by default, with concurrency 8, xudp concurrency 16 and UDP 443
 * "reject".
 */
package tech.melnorel.prime.data.model

import kotlinx.serialization.Serializable

@Serializable
data class MuxSettings(
    val enabled: Boolean = false,
    val concurrency: Int = 8,
    val xudpConcurrency: Int = 16,
    val xudpProxyUDP443: String = "reject",
)
