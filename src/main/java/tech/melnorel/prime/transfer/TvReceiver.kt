/*
 * Runs a small HTTP server on the TV that accepts a subscription clone from another device on the
 * LAN and writes it into PrimeStore. start opens a free port and puts the name, host, port and a
 * fresh pairing code into the state flow. It then launches the accept loop and the UDP beacon and
 * registers an mDNS service; stop tears all of these down. Each accepted socket gets its own
 * coroutine, which parses one request, answers GET /info or POST /transfer, and closes. A transfer
 * with the right code and deliverable data gets a 200 before it is applied, and a successful apply
 * marks the state delivered and calls stop.
 */
package tech.melnorel.prime.transfer

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import java.io.InputStream
import java.io.OutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import tech.melnorel.prime.MessageBus
import tech.melnorel.prime.core.DomainPolicy
import tech.melnorel.prime.core.LogBus
import tech.melnorel.prime.data.PrimeStore
import tech.melnorel.prime.data.model.PrimeData

/**
 * Receiver side of LAN subscription transfer, running on the TV device.
 *
 * The TV advertises itself over mDNS (with a UDP-broadcast fallback), shows a pairing code,
 * and waits for a sender that knows it (see [TransferProtocol]).
 *
 * Every handler is bounded by a socket timeout, request bodies are capped before allocation,
 * and the pairing code comparison is constant-time.
 */
object TvReceiver {

    /**
     * Snapshot read by the UI, the beacon, the request handlers and acceptCode. host stays empty
     * when no local IPv4 is found, and port stays 0 while inactive.
     */
    data class State(
        val active: Boolean = false,
        val name: String = "",
        val host: String = "",
        val port: Int = 0,
        val code: String = "",
        /** True after a subscription was received and applied. */
        val delivered: Boolean = false,
    )

    /**
     * The single shared state. Writers replace the whole value, so readers never see a
     * half-updated State.
     */
    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    /**
     * SupervisorJob keeps one failing child from cancelling the server loop, the beacon or other
     * handlers. IO fits the blocking socket calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    private var serverSocket: ServerSocket? = null
    private var serverJob: Job? = null
    private var beaconJob: Job? = null
    private var nsdManager: NsdManager? = null
    private var registrationListener: NsdManager.RegistrationListener? = null
    private var multicastLock: WifiManager.MulticastLock? = null

    /** Starts listening. Idempotent: a second start while waiting changes nothing. */
    @Synchronized
    fun start(context: Context, name: String) {
        if (_state.value.active) return
        val appContext = context.applicationContext
        this.appContext = appContext

        // Port 0 asks the OS for any free port; the real port is read back from localPort.
        val server = runCatching { ServerSocket(0) }.getOrNull()
        if (server == null) {
            LogBus.warn("Приём подписки: не удалось открыть порт")
            return
        }
        val cleanName = name.ifBlank { "" }
        val host = TransferProtocol.localIpv4().orEmpty()
        val code = TransferProtocol.newPairingCode()
        // Each new code starts with a fresh wrong-attempt budget.
        failedCodeAttempts = 0
        serverSocket = server
        _state.value = State(
            active = true,
            name = cleanName,
            host = host,
            port = server.localPort,
            code = code,
        )

        // Both jobs run until stop cancels them. The state is already active here, so the beacon's
        // first tick can announce.
        serverJob = scope.launch { serve(server) }
        beaconJob = scope.launch { beacon() }
        acquireMulticastLock(appContext)
        registerNsd(cleanName, server.localPort)
        LogBus.info("Приём подписки включён (порт ${server.localPort})")
    }

    /** Stops listening and resets the state, keeping only the delivered flag. Idempotent. */
    @Synchronized
    fun stop() {
        // Also runs when the state was cleared but the socket is still open, so no port is left
        // bound.
        if (!_state.value.active && serverSocket == null) return
        val wasDelivered = _state.value.delivered
        // Closing the socket makes a blocked accept() throw, which ends the serve loop even though
        // it is not suspended.
        runCatching { serverSocket?.close() }
        serverSocket = null
        serverJob?.cancel()
        serverJob = null
        beaconJob?.cancel()
        beaconJob = null
        unregisterNsd()
        releaseMulticastLock()
        // Keeps delivered so the UI can still show success after applyClone calls stop.
        _state.value = State(delivered = wasDelivered)
        LogBus.info("Приём подписки выключен")
    }

    /**
     * Connection handlers are launched on scope, not as children of this coroutine, so cancelling
     * serverJob does not abort handlers already running.
     */
    private suspend fun serve(server: ServerSocket) {
        while (currentCoroutineContext().isActive && !server.isClosed) {
            // A failed accept, for example after stop closed the socket, ends the loop.
            val socket = runCatching { server.accept() }.getOrNull() ?: break
            scope.launch { handle(socket) }
        }
    }

    private suspend fun handle(socket: Socket) {
        var applied: PrimeData? = null
        // use closes the socket on every path, including timeouts and parse failures caught by
        // runCatching.
        socket.use { s ->
            runCatching {
                // Bound every read/write: a stalled client must not pin a handler forever.
                s.soTimeout = SOCKET_TIMEOUT_MS
                val input = s.getInputStream()
                val output = s.getOutputStream()
                val request = readRequest(input)
                when {
                    request == null ->
                        writeJson(output, 400, json.encodeToString(TransferResponse(false, "")))
                    request.method == "GET" && request.path == "/info" ->
                        writeJson(output, 200, json.encodeToString(InfoResponse(_state.value.name)))
                    request.method == "POST" && request.path == "/transfer" -> {
                        val transfer = runCatching {
                            json.decodeFromString<TransferRequest>(request.body)
                        }.getOrNull()
                        when {
                            transfer == null ->
                                writeJson(output, 400, json.encodeToString(TransferResponse(false, "")))
                            !acceptCode(transfer.code) ->
                                writeJson(output, 403, json.encodeToString(TransferResponse(false, "code")))
                            // Checked only after the code matches, so a wrong code never reaches
                            // data validation.
                            !TvReceiver.isDeliverable(transfer.data) ->
                                writeJson(output, 400, json.encodeToString(TransferResponse(false, "data")))
                            else -> {
                                // The 200 is written before the store is touched, so the sender
                                // sees success even if applyClone later fails.
                                writeJson(output, 200, json.encodeToString(TransferResponse(true)))
                                applied = transfer.data
                            }
                        }
                    }
                    else ->
                        writeJson(output, 404, json.encodeToString(TransferResponse(false, "not_found")))
                }
            }.onFailure {
                LogBus.warn("Приём подписки: обрыв соединения")
            }
        }
        // Applied after the socket is closed, so the sender is not held open while the store is
        // written.
        applied?.let { data ->
            applyClone(data)
        }
    }

    /**
     * The on-wire bounds for a received clone: at least one profile, and only subscriptions whose
     * URL the domain policy allows.
     */
    private fun isDeliverable(data: PrimeData): Boolean {
        // Note that an empty subscription list passes the check below, because all on an empty
        // list is true.
        if (data.profiles.isEmpty()) return false
        return data.subscriptions.all { subscription ->
            DomainPolicy.check(subscription.url) is DomainPolicy.Verdict.Allowed
        }
    }

    /**
     * Runs on the handler's coroutine. isDeliverable already ensured at least one profile, so
     * firstOrNull yields an id here.
     */
    private suspend fun applyClone(data: PrimeData) {
        LogBus.info("Подписка получена по локальной сети")
        // Snap an activeProfileId that names no received profile to the first profile.
        val activeId = data.activeProfileId
            ?.takeIf { id -> data.profiles.any { it.id == id } }
            ?: data.profiles.firstOrNull()?.id
        // Example: activeProfileId "b" with profiles [a] becomes "a"; null with profiles [a] also
        // becomes "a". An id that already matches keeps the original object.
        val sanitized = if (activeId == data.activeProfileId) data else data.copy(activeProfileId = activeId)
        runCatching { PrimeStore.replaceAll(sanitized) }
            .onSuccess {
                LogBus.info("Подписка применена (${sanitized.profiles.size} локаций)")
                MessageBus.post("Подписка получена")
                _state.value = _state.value.copy(delivered = true)
                // stop is synchronized and keeps delivered = true, which was just set.
                stop()
            }
            .onFailure {
                LogBus.warn("Не удалось применить полученную подписку: ${it.message}")
                MessageBus.post("Не удалось применить подписку")
            }
    }

    private data class HttpRequest(val method: String, val path: String, val body: String)

    /** Reads one HTTP/1.1 request. Returns null on a missing or malformed request line. */
    private fun readRequest(input: InputStream): HttpRequest? {
        val requestLine = readLine(input) ?: return null
        val parts = requestLine.split(' ')
        /**
         * A request line like "GET" with no path yields null, which handle answers with 400.
         */
        if (parts.size < 2) return null
        val method = parts[0].uppercase()
        /**
         * Drops the query, so "/info?x=1" routes as "/info".
         */
        val path = parts[1].substringBefore('?')

        var contentLength = 0
        while (true) {
            val line = readLine(input)
            // Headers end at the blank line or at end of stream.
            if (line == null || line.isEmpty()) break
            val colon = line.indexOf(':')
            if (colon > 0 && line.substring(0, colon).trim().equals("Content-Length", ignoreCase = true)) {
                // If Content-Length repeats, the last value wins. An unparsable value gives 0, so
                // the body is empty, decoding fails, and the transfer gets a 400.
                contentLength = line.substring(colon + 1).trim().toIntOrNull() ?: 0
            }
        }
        /**
         * Only POST bodies are read; other methods ignore any declared length.
         */
        val body = if (method == "POST" && contentLength > 0) {
            // Example: Content-Length 10000000 gives a size of 8388608. Bytes past the cap are
            // left unread, and the JSON is cut off.
            val size = contentLength.coerceAtMost(MAX_BODY_BYTES)
            val buffer = ByteArray(size)
            var read = 0
            while (read < size) {
                val n = input.read(buffer, read, size - read)
                // If the stream ends early, the shorter body is kept and decoded as it is.
                if (n < 0) break
                read += n
            }
            String(buffer, 0, read, Charsets.UTF_8)
        } else {
            ""
        }
        return HttpRequest(method, path, body)
    }

    /**
     * Reads bytes up to and including LF. Returns null at end of stream with nothing read;
     * a line longer than 8192 characters is returned cut off.
     */
    private fun readLine(input: InputStream): String? {
        val sb = StringBuilder()
        while (true) {
            val next = input.read()
            if (next < 0) return if (sb.isEmpty()) null else sb.toString()
            if (next == '\n'.code) return sb.toString().trimEnd('\r')
            // Each byte becomes one char, so multi-byte UTF-8 in the request line or headers does
            // not decode as text.
            sb.append(next.toChar())
            // The cut-off line is returned with the rest still unread. The next readLine call
            // continues from that point.
            if (sb.length > 8192) return sb.toString()
        }
    }

    /**
     * Content-Length counts UTF-8 bytes of the body, not characters. Connection: close matches the
     * one-request-per-socket handling.
     */
    private fun writeJson(output: OutputStream, status: Int, body: String) {
        val payload = body.toByteArray(Charsets.UTF_8)
        val head = buildString {
            append("HTTP/1.1 ").append(status).append(' ').append(reason(status)).append("\r\n")
            append("Content-Type: application/json; charset=utf-8\r\n")
            append("Content-Length: ").append(payload.size).append("\r\n")
            append("Connection: close\r\n")
            append("\r\n")
        }
        output.write(head.toByteArray(Charsets.US_ASCII))
        output.write(payload)
        output.flush()
    }

    private fun reason(status: Int): String = when (status) {
        200 -> ""
        400 -> "Bad Request"
        403 -> "Forbidden"
        404 -> "Not Found"
        else -> "Error"
    }

    /**
     * Compares a submitted pairing code with the shown one. After [MAX_CODE_ATTEMPTS] wrong codes
     * the shown code is replaced by a new one, so a code cannot be guessed by trying them all.
     */
    @Synchronized
    private fun acceptCode(candidate: String): Boolean {
        // Reads one snapshot so the code compared and the code replaced are the same one.
        val current = _state.value
        // With no code shown, every candidate is rejected and the attempt is not counted.
        if (current.code.isEmpty()) return false
        if (constantTimeEquals(candidate, current.code)) {
            failedCodeAttempts = 0
            return true
        }
        // Example: four wrong codes then the right one reset the counter to 0. Five wrong codes in
        // a row replace the code.
        failedCodeAttempts++
        if (failedCodeAttempts >= MAX_CODE_ATTEMPTS) {
            failedCodeAttempts = 0
            // While inactive the counter still resets, but no new code is made.
            if (current.active) {
                _state.value = current.copy(code = TransferProtocol.newPairingCode())
                LogBus.warn("Приём подписки: код обновлён после неверных попыток")
            }
        }
        return false
    }

    /** Constant-time string equality — the compared pairing code must not leak via timing. */
    private fun constantTimeEquals(a: String, b: String): Boolean {
        // A length mismatch returns at once, before the loop.
        if (a.length != b.length) return false
        var diff = 0
        // Example: "1234" vs "1235" gives 52 xor 53 = 1 in the last position, so diff ends as 1
        // and the result is false.
        for (i in a.indices) diff = diff or (a[i].code xor b[i].code)
        return diff == 0
    }

    /** UDP broadcast beacon, a fallback to mDNS discovery. */
    private suspend fun beacon() {
        // Without a broadcast socket the beacon just ends; mDNS remains the only discovery path.
        val socket = runCatching { DatagramSocket().apply { broadcast = true } }.getOrNull() ?: return
        try {
            val target = InetAddress.getByName(TransferProtocol.beaconHost)
            while (currentCoroutineContext().isActive) {
                // The state is re-read each tick, so the beacon stops announcing once it turns
                // inactive, and it announces nothing while host is empty.
                val current = _state.value
                if (current.active && current.host.isNotBlank() && current.port > 0) {
                    val payload = json.encodeToString(
                        Announce(name = current.name, host = current.host, port = current.port),
                    ).toByteArray(Charsets.UTF_8)
                    runCatching {
                        // A failed send is ignored, and the next tick tries again.
                        socket.send(DatagramPacket(payload, payload.size, target, TransferProtocol.BEACON_PORT))
                    }
                }
                // delay is the cancellation point; cancelling beaconJob ends the loop and the
                // finally block closes the socket.
                delay(TransferProtocol.BEACON_INTERVAL_MS)
            }
        } finally {
            runCatching { socket.close() }
        }
    }

    private fun registerNsd(name: String, port: Int) {
        val context = appContext ?: return
        val manager = context.getSystemService(Context.NSD_SERVICE) as? NsdManager ?: return
        nsdManager = manager
        val info = NsdServiceInfo().apply {
            serviceName = name
            serviceType = TransferProtocol.NSD_SERVICE_TYPE
            this.port = port
        }
        // The same listener instance is kept, since NsdManager unregisters by listener.
        val listener = object : NsdManager.RegistrationListener {
            override fun onServiceRegistered(serviceInfo: NsdServiceInfo) {
                LogBus.info("Приём подписки виден в сети")
            }
            override fun onRegistrationFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                // Surface the degradation, not the raw code.
                LogBus.warn("Приём подписки: mDNS недоступен, работает широковещание")
            }
            override fun onServiceUnregistered(serviceInfo: NsdServiceInfo) = Unit
            override fun onUnregistrationFailed(serviceInfo: NsdServiceInfo, errorCode: Int) = Unit
        }
        registrationListener = listener
        // A synchronous failure and the async onRegistrationFailed callback log the same message.
        runCatching { manager.registerService(info, NsdManager.PROTOCOL_DNS_SD, listener) }
            .onFailure { LogBus.warn("Приём подписки: mDNS недоступен, работает широковещание") }
    }

    private fun unregisterNsd() {
        val manager = nsdManager
        val listener = registrationListener
        // The fields are cleared before unregistering, so a second stop finds nothing to undo.
        nsdManager = null
        registrationListener = null
        if (manager != null && listener != null) {
            runCatching { manager.unregisterService(listener) }
        }
    }

    private fun acquireMulticastLock(context: Context) {
        val wifi = context.getSystemService(Context.WIFI_SERVICE) as? WifiManager ?: return
        runCatching {
            multicastLock = wifi.createMulticastLock("prime-tv-transfer").apply {
                // Not reference counted, so one release frees the lock however many times acquire
                // ran.
                setReferenceCounted(false)
                acquire()
            }
        }
    }

    private fun releaseMulticastLock() {
        multicastLock?.let { lock ->
            // Release only while the lock is held.
            if (runCatching { lock.isHeld }.getOrDefault(false)) {
                runCatching { lock.release() }
            }
        }
        // Cleared even when the lock was not held.
        multicastLock = null
    }

    /**
     * Falls back to an empty name when the model is null or blank.
     */
    fun deviceName(): String = Build.MODEL?.takeIf { it.isNotBlank() } ?: ""

    /**
     * Kept from the last start and used by registerNsd; the application context avoids holding an
     * Activity.
     */
    private var appContext: Context? = null

    /** Wrong pairing codes received since the current code was shown. */
    private var failedCodeAttempts = 0

    /** Wrong pairing codes accepted before the shown code is replaced. */
    private const val MAX_CODE_ATTEMPTS = 5

    /** Upper bound on any single read/write on an accepted connection. */
    private const val SOCKET_TIMEOUT_MS = 5_000
    /** Hard cap on a request body before any allocation. */
    private const val MAX_BODY_BYTES = 8 * 1024 * 1024
}
