/*
 * Holds subscriptions, profiles and the active profile id as one serializable value, with profile
 * lookups by subscription or id.
 */
package tech.melnorel.prime.data.model

import kotlinx.serialization.Serializable

@Serializable
data class PrimeData(
    val subscriptions: List<Subscription> = emptyList(),
    val profiles: List<Profile> = emptyList(),
    val activeProfileId: String? = null,
) {
    fun profilesOf(subscriptionId: String): List<Profile> =
        profiles.filter { it.subscriptionId == subscriptionId }

    /**
     * Returns the first profile whose id equals the argument, or null when none does.
     */
    fun findProfile(id: String?): Profile? = profiles.find { it.id == id }
}
