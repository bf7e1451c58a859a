package tech.melnorel.prime.service

import kotlinx.coroutines.runBlocking
import tech.melnorel.prime.data.PrimeStore
import tech.melnorel.prime.data.SettingsStore
import tech.melnorel.prime.data.model.PrimeData
import tech.melnorel.prime.data.model.PrimeSettings

/** runBlocking + await: блокирующий доступ к хранилищам для кода вне корутин. */
internal object SettingsStoreAwait {
    /**
     * Blocks the calling thread until the store is loaded; on the main thread this stalls the UI.
     */
    fun settings(): PrimeSettings = runBlocking { SettingsStore.await() }
    fun data(): PrimeData = runBlocking { PrimeStore.await() }
}
