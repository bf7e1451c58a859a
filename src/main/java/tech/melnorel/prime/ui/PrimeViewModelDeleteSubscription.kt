/*
 * Deletes a subscription from PrimeStore by the id it is given.
 */
package tech.melnorel.prime.ui

import tech.melnorel.prime.data.PrimeStore

internal suspend fun deleteSubscription(id: String) {
    PrimeStore.deleteSubscription(id)
}
