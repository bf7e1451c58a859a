/*
 * Serializable request pairing a PrimeData payload with a code string and a sender string.
 */
package tech.melnorel.prime.transfer

import kotlinx.serialization.Serializable
import tech.melnorel.prime.data.model.PrimeData

@Serializable
data class TransferRequest(
    val data: PrimeData,
    val code: String,
    // 发送方标识；省略时为空串，表示无发送方
    val sender: String = "",
)
