/*
 * Pings each given profile concurrently and stores each measured delay in PrimeStore. The pingGate
 * semaphore limits how many measurements run at once. While a profile is being measured, its id is
 * held in _pinging.
 */
package tech.melnorel.prime.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import tech.melnorel.prime.core.XrayCore
import tech.melnorel.prime.data.PrimeStore
import tech.melnorel.prime.data.model.PrimeSettings
import tech.melnorel.prime.data.model.Profile

internal suspend fun PrimeViewModel.pingAll(profiles: List<Profile>, settings: PrimeSettings) {
    // coroutineScope returns only after every launched ping has finished, and a failure in one
    // ping cancels the others.
    coroutineScope {
        for (p in profiles) {
            launch {
                // Each ping holds a permit of pingGate while it runs
                pingGate.withPermit {
                    _pinging.value = _pinging.value + p.id
                    try {
                        val delay = withContext(Dispatchers.IO) {
                            XrayCore.measureDelay(app, p, settings)
                        }
                        PrimeStore.setPing(p.id, delay)
                    } finally {
                        // The finally block clears the id even on an exception or cancellation, so
                        // no profile stays marked as pinging.
                        _pinging.value = _pinging.value - p.id
                    }
                }
            }
        }
    }
}
