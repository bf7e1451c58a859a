/*
 * Adds and refreshes the subscriptions kept in PrimeStore, fetching server profiles through
 * SubscriptionClient and writing the outcome, traffic counters and errors back onto each entry.
 * add checks the URL with DomainPolicy, stores the entry, then hands off to refresh. refreshAll
 * and autoUpdateInBackground walk the stored list and call refresh for one subscription at a time.
 * While a refresh runs, its id sits in the mutex-guarded syncing set. lastMessage holds the latest
 * success note until clearMessage resets it.
 */
package tech.melnorel.prime.data

import android.content.Context
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import tech.melnorel.prime.Brand
import tech.melnorel.prime.core.DomainPolicy
import tech.melnorel.prime.core.GeoAssets
import tech.melnorel.prime.core.LogBus
import tech.melnorel.prime.core.SubscriptionClient
import tech.melnorel.prime.data.model.PrimeSettings
import tech.melnorel.prime.data.model.Subscription

object SubscriptionRepository {
    /**
     * SupervisorJob keeps one failed background launch from cancelling the scope for later
     * launches.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val mutex = Mutex()

    /**
     * Ids of subscriptions whose fetch is in progress; markSyncing is the only writer.
     */
    private val _syncing = MutableStateFlow<Set<String>>(emptySet())
    val syncing: StateFlow<Set<String>> = _syncing.asStateFlow()

    private val _lastMessage = MutableStateFlow<String?>(null)
    val lastMessage: StateFlow<String?> = _lastMessage.asStateFlow()

    fun clearMessage() {
        _lastMessage.value = null
    }

    suspend fun add(context: Context, rawUrl: String, name: String?, settings: PrimeSettings): Result<Subscription> {
        val verdict = DomainPolicy.check(rawUrl)
        if (verdict is DomainPolicy.Verdict.Rejected) return Result.failure(IllegalArgumentException(verdict.reason))
        // Rejected has already returned, so the cast expects the Allowed case.
        val url = (verdict as DomainPolicy.Verdict.Allowed).url
        // A null or blank name falls back to the brand's service name.
        val sub = PrimeStore.addSubscription(name?.takeIf { it.isNotBlank() } ?: Brand.SERVICE_NAME, url)
        // The stored entry is not removed when this first refresh fails. On success it is re-read
        // so the caller gets the updated profiles and counters rather than the stale sub.
        return refresh(context, sub.id, settings).map {
            // first throws if the entry was deleted between the refresh and this lookup.
            PrimeStore.current.subscriptions.first { item -> item.id == sub.id }
        }
    }

    suspend fun refresh(context: Context, subscriptionId: String, settings: PrimeSettings): Result<Int> {
        val subscription = PrimeStore.current.subscriptions.firstOrNull { it.id == subscriptionId }
            ?: return Result.failure(IllegalArgumentException("Подписка не найдена"))
        // Backfill the creation time for entries stored without one
        if (subscription.createdAt <= 0L) {
            PrimeStore.updateSubscription(subscriptionId) { it.copy(createdAt = System.currentTimeMillis()) }
        }

        // Marked before the try so the finally block clears it on success, failure, exception or
        // cancellation alike.
        markSyncing(subscriptionId, true)
        return try {
            val result = SubscriptionClient(context).fetchProfiles(subscription, settings.allowInsecure)
            // An empty result counts as a failure, and replaceSubscriptionProfiles is not called,
            // so earlier profiles stay.
            if (result.profiles.isEmpty()) {
                val error = if (result.skipped.isEmpty()) {
                    "Сервис не вернул доступных серверов"
                } else {
                    "Доступных серверов нет (пропущено ${result.skipped.size})"
                }
                PrimeStore.updateSubscription(subscriptionId) { it.copy(lastUpdatedAt = System.currentTimeMillis(), lastError = error) }
                LogBus.warn("${Brand.SERVICE_NAME}: $error")
                Result.failure(IllegalStateException(error))
            } else {
                PrimeStore.replaceSubscriptionProfiles(subscriptionId, result.profiles)
                PrimeStore.updateSubscription(subscriptionId) {
                    it.copy(
                        lastUpdatedAt = System.currentTimeMillis(),
                        lastError = null,
                        upload = result.payload.upload,
                        download = result.payload.download,
                        total = result.payload.total,
                        expireAt = result.payload.expireAt
                    )
                }
                // For example, 12 profiles with 3 skipped yields a note carrying 12 and "(3 …)".
                val note = "Обновлено ${result.profiles.size} локаций" +
                    if (result.skipped.isNotEmpty()) " (${result.skipped.size} пропущено)" else ""
                _lastMessage.value = note
                LogBus.info(note)
                if (result.payload.geoAssets.isNotEmpty()) {
                    // Runs after the store update, so an install exception lands in catch and
                    // records an error even though the profiles were already replaced.
                    GeoAssets.install(context, result.payload.geoAssets)
                }
                Result.success(result.profiles.size)
            }
        } catch (t: Throwable) {
            // Falls back to the exception's class name when it has no message.
            val error = t.message ?: t.javaClass.simpleName
            PrimeStore.updateSubscription(subscriptionId) { it.copy(lastUpdatedAt = System.currentTimeMillis(), lastError = error) }
            LogBus.error("${Brand.SERVICE_NAME}: $error")
            Result.failure(t)
        } finally {
            markSyncing(subscriptionId, false)
        }
    }

    suspend fun refreshAll(context: Context, settings: PrimeSettings, onlyDue: Boolean = false): Int {
        var ok = 0
        PrimeStore.current.subscriptions
            .forEach { sub ->
                if (sub.enabled && (!onlyDue || sub.autoUpdate) && (!onlyDue || isDue(sub, settings.subscriptionAutoUpdateHours))) {
                    // Refreshes run one after another, and only successes add to the returned
                    // count.
                    if (refresh(context, sub.id, settings).isSuccess) ok++
                }
            }
        return ok
    }

    fun isDue(subscription: Subscription, hours: Int): Boolean {
        // A non-positive interval turns auto-update off entirely.
        if (hours <= 0) return false
        val interval = TimeUnit.HOURS.toMillis(hours.toLong())
        // With hours = 6 the interval is 21,600,000 ms. An entry with lastUpdatedAt = 0 is always
        // due.
        return System.currentTimeMillis() - subscription.lastUpdatedAt >= interval
    }

    fun autoUpdateInBackground(context: Context, settings: PrimeSettings) {
        // runCatching swallows any failure, so callers get neither a result nor an exception.
        scope.launch { runCatching { refreshAll(context, settings, onlyDue = true) } }
    }

    private suspend fun markSyncing(id: String, active: Boolean) {
        mutex.withLock {
            // The read and the write happen under the lock, so two overlapping calls cannot drop
            // each other's id.
            _syncing.value = if (active) _syncing.value + id else _syncing.value - id
        }
    }
}
