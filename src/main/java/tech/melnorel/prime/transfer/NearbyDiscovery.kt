package tech.melnorel.prime.transfer

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request
import tech.melnorel.prime.core.LogBus

/**
 * Sender side of LAN subscription transfer: finds the TVs that [TvReceiver] advertises, over mDNS
 * ([TransferProtocol.NSD_SERVICE_TYPE]) and the UDP [Announce] beacon. Every
 * [TransferProtocol.POLL_INTERVAL_MS] each known TV is asked for /info; a TV neither heard nor
 * answering for [TransferProtocol.STALE_AFTER_MS] is dropped from [devices].
 */
object NearbyDiscovery {

    data class NearbyTv(val key: String, val name: String, val host: String, val port: Int)

    private val _devices = MutableStateFlow<List<NearbyTv>>(emptyList())
    val devices: StateFlow<List<NearbyTv>> = _devices.asStateFlow()

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val json = Json { ignoreUnknownKeys = true }
    private val client = OkHttpClient.Builder()
        .connectTimeout(TransferProtocol.HTTP_CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        .readTimeout(TransferProtocol.HTTP_READ_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        .build()

    /** Each TV by key, with the time it was last heard from. */
    private val seen = ConcurrentHashMap<String, Pair<NearbyTv, Long>>()
    private var jobs: List<Job> = emptyList()
    private var socket: DatagramSocket? = null
    private var nsdManager: NsdManager? = null
    private var discoveryListener: NsdManager.DiscoveryListener? = null

    /** Starts searching. Idempotent: a second start while searching changes nothing. */
    @Synchronized
    fun start(context: Context) {
        if (jobs.isNotEmpty()) return
        val udp = runCatching {
            DatagramSocket(null).apply {
                reuseAddress = true
                bind(InetSocketAddress(TransferProtocol.BEACON_PORT))
            }
        }.onFailure { LogBus.warn("Поиск телевизоров: порт маяка недоступен") }.getOrNull()
        socket = udp
        jobs = listOfNotNull(udp?.let { scope.launch { listen(it) } }, scope.launch { poll() })
        discoverNsd(context.applicationContext)
    }

    /** Stops searching and forgets the TVs found. Idempotent. */
    @Synchronized
    fun stop() {
        jobs.forEach { it.cancel() }
        jobs = emptyList()
        runCatching { socket?.close() }
        socket = null
        val manager = nsdManager
        val listener = discoveryListener
        nsdManager = null
        discoveryListener = null
        if (manager != null && listener != null) runCatching { manager.stopServiceDiscovery(listener) }
        seen.clear()
        _devices.value = emptyList()
    }

    fun restart(context: Context) {
        stop()
        start(context)
    }

    private fun listen(socket: DatagramSocket) {
        val packet = DatagramPacket(ByteArray(4096), 4096)
        // close() in stop ends the blocking receive with an exception, and so the loop.
        while (runCatching { socket.receive(packet) }.isSuccess) {
            val announce = runCatching {
                json.decodeFromString<Announce>(String(packet.data, packet.offset, packet.length, Charsets.UTF_8))
            }.getOrNull() ?: continue
            found(announce.name, announce.host, announce.port)
        }
    }

    private suspend fun poll() {
        while (true) {
            delay(TransferProtocol.POLL_INTERVAL_MS)
            for ((tv, _) in seen.values.toList()) {
                val info = info(tv)
                currentCoroutineContext().ensureActive()
                if (info != null) found(info.name, tv.host, tv.port)
            }
            val cutoff = System.currentTimeMillis() - TransferProtocol.STALE_AFTER_MS
            seen.values.removeIf { it.second < cutoff }
            publish()
        }
    }

    private fun info(tv: NearbyTv): InfoResponse? = runCatching {
        val request = Request.Builder().url("http://${tv.host}:${tv.port}/info").build()
        client.newCall(request).execute().use { response ->
            if (response.code == 200) json.decodeFromString<InfoResponse>(response.body.string()) else null
        }
    }.getOrNull()

    private fun found(name: String, host: String, port: Int) {
        if (host.isBlank() || port !in 1..65535) return
        val key = "$host:$port"
        seen[key] = NearbyTv(key, name.ifBlank { "Телевизор" }, host, port) to System.currentTimeMillis()
        publish()
    }

    private fun publish() {
        _devices.value = seen.values.map { it.first }.sortedWith(compareBy({ it.name }, { it.key }))
    }

    private fun discoverNsd(context: Context) {
        val manager = runCatching { context.getSystemService(Context.NSD_SERVICE) as? NsdManager }.getOrNull() ?: return
        val listener = object : NsdManager.DiscoveryListener {
            override fun onServiceFound(serviceInfo: NsdServiceInfo) = resolve(manager, serviceInfo)
            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                LogBus.warn("Поиск телевизоров: mDNS недоступен, работает широковещание")
            }
            override fun onServiceLost(serviceInfo: NsdServiceInfo) = Unit
            override fun onDiscoveryStarted(serviceType: String) = Unit
            override fun onDiscoveryStopped(serviceType: String) = Unit
            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) = Unit
        }
        runCatching { manager.discoverServices(TransferProtocol.NSD_SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, listener) }
            .onSuccess {
                nsdManager = manager
                discoveryListener = listener
            }
            .onFailure { LogBus.warn("Поиск телевизоров: mDNS недоступен, работает широковещание") }
    }

    @Suppress("DEPRECATION")
    private fun resolve(manager: NsdManager, serviceInfo: NsdServiceInfo) {
        val listener = object : NsdManager.ResolveListener {
            override fun onServiceResolved(info: NsdServiceInfo) {
                // Only IPv4, which the transfer URL takes as it is.
                val host = (info.host as? Inet4Address)?.hostAddress ?: return
                found(info.serviceName, host, info.port)
            }
            override fun onResolveFailed(info: NsdServiceInfo, errorCode: Int) = Unit
        }
        runCatching { manager.resolveService(serviceInfo, listener) }
    }
}
