/*
 * Deletes a profile from PrimeStore, keyed by the profile's id.
 */
package tech.melnorel.prime.ui

import tech.melnorel.prime.data.PrimeStore
import tech.melnorel.prime.data.model.Profile

internal suspend fun deleteProfile(profile: Profile) {
    PrimeStore.deleteProfile(profile.id)
}
