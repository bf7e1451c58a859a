package tech.melnorel.prime.ui

import tech.melnorel.prime.data.SettingsStore
import tech.melnorel.prime.data.model.PrimeSettings
import tech.melnorel.prime.service.CoreRuntime

/** Persist [transform] and, if [restartTunnel] is set while connected, restart the tunnel. */
internal suspend fun updateSettingsAndRestart(
    transform: (PrimeSettings) -> PrimeSettings,
    restartTunnel: Boolean,
) {
    SettingsStore.update(transform)
    // Settings are saved before any restart; a disconnected tunnel is never restarted, only
    // updated on disk.
    if (restartTunnel && CoreRuntime.state.value.connected) {
        CoreRuntime.restartIfRunning()
    }
}
