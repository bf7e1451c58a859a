/*
 * Builds the Xray configuration for the active profile, with TUN included, and writes it line by
 * line to the log instead of applying it, reporting the outcome through the message bus.
 */
package tech.melnorel.prime.ui

import tech.melnorel.prime.MessageBus
import tech.melnorel.prime.core.BalancerPool
import tech.melnorel.prime.core.LogBus
import tech.melnorel.prime.core.XrayConfigBuilder
import tech.melnorel.prime.data.PrimeStore
import tech.melnorel.prime.data.SettingsStore
import tech.melnorel.prime.data.model.BalancerMode
import tech.melnorel.prime.data.model.locationLabel

class PreviewConfigAction {
    suspend fun run() {
        val s = SettingsStore.await()
        val p = PrimeStore.current.findProfile(PrimeStore.current.activeProfileId)
        if (p == null) { MessageBus.post("Сначала выберите локацию"); return }
        // Any failure while selecting the pool or building is caught and shown as a message
        // carrying the exception text.
        runCatching {
            // With balancing on, a pool is chosen around the active profile using
            // balancerMaxNodes; otherwise the pool is empty.
            val chain = if (s.balancerMode != BalancerMode.OFF) BalancerPool.select(PrimeStore.current.profiles, p.id, s.balancerMaxNodes) else emptyList()
            val built = XrayConfigBuilder.build(p, s, includeTun = true, pool = chain)
            LogBus.info("---- сгенерированная конфигурация (${p.locationLabel}) ----")
            built.config.lineSequence().forEach { LogBus.info(it) }
            MessageBus.post("Конфигурация записана в журнал")
        }.onFailure { MessageBus.post("Не удалось собрать конфигурацию: ${it.message}") }
    }
}
