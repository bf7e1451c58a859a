/*
 * Marks the chosen profile as selected and resets smart-connect state. It restarts the core only
 * when the core reports connected.
 */
package tech.melnorel.prime.ui

import tech.melnorel.prime.data.PrimeStore
import tech.melnorel.prime.service.CoreRuntime

internal suspend fun PrimeViewModel.selectProfileCoroutine(id: String) {
    PrimeStore.selectProfile(id)
    resetSmartConnect()
    if (CoreRuntime.state.value.connected) {
        CoreRuntime.restartIfRunning()
    }
}
