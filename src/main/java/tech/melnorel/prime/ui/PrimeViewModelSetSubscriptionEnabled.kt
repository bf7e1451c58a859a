/*
 * Sets a subscription's enabled flag by id. pruneDisabled runs afterwards, so it sees the new
 * flag.
 */
package tech.melnorel.prime.ui

import tech.melnorel.prime.data.PrimeStore
import tech.melnorel.prime.data.model.Subscription

internal suspend fun PrimeViewModel.setSubscriptionEnabledCoroutine(subscription: Subscription, enabled: Boolean) {
    PrimeStore.updateSubscription(subscription.id) { it.copy(enabled = enabled) }
    PrimeStore.pruneDisabled()
}
