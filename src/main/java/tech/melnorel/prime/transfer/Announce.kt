/*
 * Serializable name, host and port, versioned with TransferProtocol.VERSION by default.
 */
package tech.melnorel.prime.transfer

import kotlinx.serialization.Serializable

@Serializable
data class Announce(
    val v: Int = TransferProtocol.VERSION,
    val name: String,
    val host: String,
    val port: Int,
)
