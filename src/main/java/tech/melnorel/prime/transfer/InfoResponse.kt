package tech.melnorel.prime.transfer

import kotlinx.serialization.Serializable

/**
 * Ответ с информацией об устройстве: имя, версия формата и признак
 * необходимости кода.
 */
@Serializable
internal data class InfoResponse(
    val name: String,
    val v: Int = TransferProtocol.VERSION,
    /** Требуется ли код. */
    val needCode: Boolean = true,
)
