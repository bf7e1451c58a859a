/*
 * Pings every profile concurrently for the smart selection stage. Each profile gets its own
 * coroutine that waits on the view model's ping gate and measures delay on the IO dispatcher. It
 * then stores the result in PrimeStore and in the shared results map, and bumps the shared
 * completed counter to publish progress. The caller owns the results map and the counter, which
 * many coroutines write at once.
 */
package tech.melnorel.prime.ui

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import tech.melnorel.prime.core.XrayCore
import tech.melnorel.prime.data.PrimeStore
import tech.melnorel.prime.data.model.PrimeSettings
import tech.melnorel.prime.data.model.Profile
import tech.melnorel.prime.data.model.countryCode
import tech.melnorel.prime.data.model.locationLabel

class PingForSmartScope(private val profiles: List<Profile>, private val model: PrimeViewModel, private val results: ConcurrentHashMap<String, Long>, private val completed: AtomicInteger, private val settings: PrimeSettings) {
    fun launchAll(scope: CoroutineScope) {
        profiles.forEach { p ->
            scope.launch {
                // The gate limits how many profiles are pinged at the same time
                model.pingGate.acquire()
                try {
                    // The id stays in the pinging set only while its measurement runs, because the
                    // inner finally removes it even if the measurement throws.
                    model._pinging.value = model._pinging.value + p.id
                    try {
                        val ms = withContext(Dispatchers.IO) { XrayCore.measureDelay(model.app, p, settings) }
                        PrimeStore.setPing(p.id, ms)
                        results[p.id] = ms
                    } finally {
                        model._pinging.value = model._pinging.value - p.id
                        // done counts every finished profile whether or not its ping succeeded, so
                        // with 5 profiles the last one to finish reports 5 of 5.
                        model._smart.value = model._smart.value.copy(stage = SmartStage.PING, done = completed.incrementAndGet(), total = profiles.size, location = p.locationLabel, countryCode = p.countryCode)
                        model.postSmartNotification(true)
                    }
                } finally {
                    model.pingGate.release()
                }
            }
        }
    }
}
