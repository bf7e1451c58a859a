/*
 * Replaces all stored settings with a default PrimeSettings and announces the reset.
 */
package tech.melnorel.prime.ui

import tech.melnorel.prime.MessageBus
import tech.melnorel.prime.data.SettingsStore
import tech.melnorel.prime.data.model.PrimeSettings

class ResetSettingsAction {
    suspend fun run() {
        SettingsStore.update { PrimeSettings() }
        MessageBus.post("Настройки сброшены")
    }
}
