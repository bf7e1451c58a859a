/*
 * Serializable record of one profile: its endpoint, link or JSON, and latest ping and speed
 * results, each with a timestamp.
 */
package tech.melnorel.prime.data.model

import kotlinx.serialization.Serializable

@Serializable
data class Profile(
    val id: String,
    val name: String,
    val subscriptionId: String? = null,
    val link: String = "",
    val json: String = "",
    val protocol: String = "",
    val address: String = "",
    val port: Int = 0,
    val group: String = "",
    val pingMs: Long = -1,
    val pingAt: Long = 0,
    val speedMbps: Double = 0.0,
    val speedAt: Long = 0,
    val addedAt: Long = 0,
) {
    val isCustomJson: Boolean get() = json.isNotBlank()
    /**
     * Default ping -1 with pingAt 0 means untested, not unreachable.
     */
    val isUnreachable: Boolean get() = pingAt > 0 && pingMs < 0
    val hasSpeed: Boolean get() = speedAt > 0 && speedMbps > 0
}
