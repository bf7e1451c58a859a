/*
 * Singleton that reports whether the default network is validated and whether a VPN not owned by
 * CoreRuntime or a system HTTP proxy not pointing at our own ports is active, published through
 * one StateFlow. start must be called first because appContext is lateinit. It wires a
 * default-network callback on the main looper and a 5-second polling loop on Dispatchers.Default,
 * and both end in refresh. refresh and setOnline are synchronized on the object, so updates from
 * the two threads do not interleave. refresh gathers tunnel and proxy facts and hands them to
 * applyEnvironment, which replaces the state only on change and logs only when the conflict
 * summary changes.
 */
package tech.melnorel.prime.service

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import tech.melnorel.prime.core.LogBus
import tech.melnorel.prime.data.SettingsStore

/**
 * Монитор сети и внешних конфликтов. Один [state]:
 *  - [State.online] сейчас есть проверенный интернет;
 *  - [State.otherTunnel] поднят VPN-туннель, а наше ядро не активно;
 *  - [State.foreignProxy] настроен чужой системный прокси.
 *
 * Интернет читается из [ConnectivityManager] (NET_CAPABILITY_VALIDATED).
 * Чужой прокси читается из глобальных настроек.
 *
 * Конфликт логируется лишь при *изменении*; проверка повторяется каждые 5 сек.
 */
object NetworkMonitor {
  /**
   * online defaults to true, so collectors see online until the first refresh says otherwise.
   */
  data class State(
    val online: Boolean = true,
    val otherTunnel: Boolean = false,
    val otherTunnelDetail: String = "",
    val foreignProxy: Boolean = false,
    val foreignProxyDetail: String = "",
  ) {
    val conflictDetected: Boolean get() = otherTunnel || foreignProxy

    /**
     * Only meaningful when conflictDetected is true, which is how applyEnvironment uses it.
     */
    val conflictSummary: String
      get() = when {
        otherTunnel && foreignProxy -> "обнаружен другой туннель и чужой системный прокси"
        otherTunnel -> "обнаружен другой туннель"
        else -> "обнаружен чужой системный прокси"
      }
  }

  private val _state = MutableStateFlow(State())
  val state: StateFlow<State> = _state.asStateFlow()

  private lateinit var appContext: Context
  /**
   * A repeated start returns early, so there is never a second callback or polling loop.
   */
  private var started = false
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
  /**
   * Last logged conflict summary, where empty means no conflict. It starts empty, so a clean first
   * check logs nothing.
   */
  private var lastConflict = ""

  fun start(context: Context) {
    if (started) return
    started = true
    appContext = context.applicationContext
    connectivity()?.let { cm ->
      val cb = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = refresh()
        override fun onLost(network: Network) = refresh()
        override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
          // Takes online from the callback's own capabilities first. refresh then recomputes it
          // from activeNetwork.
          setOnline(capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED))
          refresh()
        }
      }
      // If registration fails, the failure is logged and the 5-second polling below still keeps
      // the state current.
      runCatching { cm.registerDefaultNetworkCallback(cb, Handler(Looper.getMainLooper())) }
        .onFailure { LogBus.warn("Монитор сети недоступен: ${it.message}") }
    }
    refresh()
    scope.launch {
      while (isActive) {
        delay(5_000)
        refresh()
      }
    }
  }

  private fun connectivity(): ConnectivityManager? =
    runCatching { appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager }
      .getOrNull()

  @Synchronized
  private fun setOnline(value: Boolean) {
    // Logs only on a real transition, so repeated polls with the same result stay silent.
    if (_state.value.online == value) return
    _state.value = _state.value.copy(online = value)
    if (value) LogBus.info("Интернет появился") else LogBus.warn("Нет подключения к интернету")
  }

  @Synchronized
  private fun refresh() {
    val cm = connectivity()
    val active = cm?.activeNetwork
    val caps = if (cm != null && active != null) {
      runCatching { cm.getNetworkCapabilities(active) }.getOrNull()
    } else {
      null
    }
    // A missing manager, no active network or a failed query all count as offline.
    setOnline(caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true)
    val tunnelUp = caps?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
    // Свой туннель = наше ядро активно (поднято или поднимается) — это не «чужой».
    val cur = CoreRuntime.state.value
    // busy counts as ours, so the VPN our own core is still bringing up is not reported as
    // foreign.
    val ourTunnel = cur.connected || cur.busy
    val otherTunnel = tunnelUp && !ourTunnel
    // The detail is the VPN interface name, or empty if it cannot be read.
    val otherTunnelDetail = if (otherTunnel && cm != null && active != null) {
      runCatching { cm.getLinkProperties(active)?.interfaceName }.getOrNull() ?: ""
    } else {
      ""
    }
    applyEnvironment(otherTunnel, otherTunnelDetail, foreignProxy())
  }

  private fun foreignProxy(): String? {
    val host = read("global_http_proxy_host")
    val port = read("global_http_proxy_port")
    val legacy = read("http_proxy")
    val composed = when {
      !host.isNullOrBlank() -> if (port.isNullOrBlank()) host else "$host:$port"
      !legacy.isNullOrBlank() -> legacy // устаревший ключ
      else -> null
    }
    val value = composed?.trim()
    if (value.isNullOrBlank()) return null
    // Наш собственный прокси — не «чужой».
    val settings = SettingsStore.current
    val ours = setOf(
      "127.0.0.1:${settings.socksPort}",
      "localhost:${settings.socksPort}",
      "127.0.0.1:${settings.httpPort}",
      "localhost:${settings.httpPort}",
    )
    return if (!ours.contains(value)) value else null
  }

  private fun read(key: String): String? =
    runCatching { Settings.Global.getString(appContext.contentResolver, key) }.getOrNull()

  /**
   * Применяет окружение (туннель + прокси) и пишет журнал **только
   * при переходе конфликта**.
   */
  private fun applyEnvironment(otherTunnel: Boolean, otherTunnelDetail: String, foreignProxyDetail: String?) {
    val current = _state.value
    val foreign = !foreignProxyDetail.isNullOrBlank()
    val proxyDetail = foreignProxyDetail ?: ""
    // If nothing has changed, it returns without emitting, so collectors are not woken on every
    // poll.
    if (current.otherTunnel == otherTunnel && current.otherTunnelDetail == otherTunnelDetail &&
      current.foreignProxy == foreign && current.foreignProxyDetail == proxyDetail
    ) return
    _state.value = current.copy(
      otherTunnel = otherTunnel,
      otherTunnelDetail = otherTunnelDetail,
      foreignProxy = foreign,
      foreignProxyDetail = proxyDetail,
    )
    val summary = if (_state.value.conflictDetected) _state.value.conflictSummary else ""
    // If only a detail changes, such as a new interface name, the state updates but no new log
    // line is written.
    if (summary == lastConflict) return
    lastConflict = summary
    if (summary.isEmpty()) {
      LogBus.info("Конфликтов с другими туннелями больше нет")
    } else {
      // When both conflicts exist, only the tunnel's interface name is shown.
      val detail = if (_state.value.otherTunnel) _state.value.otherTunnelDetail else _state.value.foreignProxyDetail
      LogBus.warn("Сеть: $summary" + if (detail.isNotBlank()) " ($detail)" else "")
    }
  }
}
