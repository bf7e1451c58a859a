/*
 * Serializable fragment settings, off by default; packets, length and interval are kept as
 * strings.
 */
package tech.melnorel.prime.data.model

import kotlinx.serialization.Serializable

@Serializable
data class FragmentSettings(
    val enabled: Boolean = false,
    val packets: String = "tlshello",
    val length: String = "100-200",
    val interval: String = "10-20",
)
