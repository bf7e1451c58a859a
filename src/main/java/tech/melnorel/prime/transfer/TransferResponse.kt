/*
 * Serializable result: an ok flag plus an optional error text, null when omitted.
 */
package tech.melnorel.prime.transfer

import kotlinx.serialization.Serializable

@Serializable
data class TransferResponse(
    val ok: Boolean,
    val error: String? = null,
)
