/*
 * Saves the auto-update flag for the subscription with a matching id. Only autoUpdate changes on
 * the stored copy.
 */
package tech.melnorel.prime.ui

import tech.melnorel.prime.data.PrimeStore
import tech.melnorel.prime.data.model.Subscription

internal suspend fun PrimeViewModel.setSubscriptionAutoUpdateCoroutine(subscription: Subscription, enabled: Boolean) {
    PrimeStore.updateSubscription(subscription.id) { it.copy(autoUpdate = enabled) }
}
