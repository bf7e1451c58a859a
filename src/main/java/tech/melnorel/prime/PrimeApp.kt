/*
 * Sets up process-wide services at application start. Telemetry, both stores, the core runtime and
 * network monitoring are initialised in order on the calling thread. Slower work then runs in
 * coroutines on a background IO scope. Off TV, one coroutine follows network state to start or
 * stop the nearby service. Another applies telemetry consent from the saved settings, prepares geo
 * assets and the core, and then refreshes subscriptions.
 */
package tech.melnorel.prime

import android.app.Application
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import tech.melnorel.prime.core.GeoAssets
import tech.melnorel.prime.core.Telemetry
import tech.melnorel.prime.core.XrayCore
import tech.melnorel.prime.data.PrimeStore
import tech.melnorel.prime.data.SettingsStore
import tech.melnorel.prime.data.SubscriptionRepository
import tech.melnorel.prime.service.CoreRuntime
import tech.melnorel.prime.service.NetworkMonitor
import tech.melnorel.prime.transfer.NearbyService
import tech.melnorel.prime.util.TvDetect

/** Глобальный скоуп процесса для фоновой инициализации. */
class PrimeApp : Application() {
  /**
   * A SupervisorJob keeps one failing coroutine from cancelling the other, so the network watcher
   * keeps running if startup work throws.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

  override fun onCreate() {
    super.onCreate()
    // Wrapped so that a telemetry failure cannot abort onCreate before the stores are initialised.
    runCatching { Telemetry.init(this) }
    // The stores are initialised here, before the coroutines below call SettingsStore.await().
    PrimeStore.init(this)
    SettingsStore.init(this)
    CoreRuntime.init(this)
    NetworkMonitor.start(this)
    // Nearby запускается по состоянию сети только не на TV.
    if (!TvDetect.isTv(this)) {
      scope.launch {
        NetworkMonitor.state.collect { net ->
          if (net.online) NearbyService.start(this@PrimeApp) else NearbyService.stop(this@PrimeApp)
        }
      }
    }

    scope.launch {
      runCatching {
        val s = SettingsStore.await()
        // применяем согласие на телеметрию из настроек
        Telemetry.setEnabled(s.telemetryEnabled)
      }
      runCatching { GeoAssets.init(this@PrimeApp) }
      // Each step has its own runCatching, so one failure does not skip the later steps.
      runCatching { XrayCore.ensureInitialized(this@PrimeApp) }

      // подписки обновляются в фоне
      runCatching {
        val s = SettingsStore.await()
        SubscriptionRepository.refreshAll(this@PrimeApp, s, true)
      }
    }
  }
}
