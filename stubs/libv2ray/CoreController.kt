// A stand-in for libv2ray.CoreController of the Xray core, a native Go library that can't be had
// here. startLoop opens each socks and http inbound of the JSON config and relays every
// connection straight to the destination the client asks for, as a direct outbound would,
// counting bytes under the tag of the config's first (default) outbound. A TUN descriptor is
// held, but no packets are routed.
package libv2ray

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

class CoreController internal constructor(private val handler: CoreCallbackHandler) {

    @Volatile var isRunning: Boolean = false
        private set

    private var tunFd: Int = -1
    private val servers = CopyOnWriteArrayList<ServerSocket>()
    private val sockets: MutableSet<Socket> = ConcurrentHashMap.newKeySet()
    // "tag,uplink" / "tag,downlink" -> bytes since the last query.
    private val counters = ConcurrentHashMap<String, AtomicLong>()

    @Synchronized
    fun startLoop(config: String, tunFd: Int) {
        if (isRunning) return
        val root = JSONObject(config)
        val tag = root.optJSONArray("outbounds")?.optJSONObject(0)?.optString("tag").orEmpty().ifEmpty { "direct" }
        val inbounds = root.optJSONArray("inbounds") ?: JSONArray()
        try {
            for (i in 0 until inbounds.length()) {
                val inbound = inbounds.getJSONObject(i)
                // Inbounds of any other protocol, such as dokodemo-door or vmess, are skipped
                // without error and open no port in this stub, whereas Xray serves them.
                val socks = when (inbound.optString("protocol")) {
                    "socks" -> true
                    "http" -> false
                    else -> continue
                }
                val server = ServerSocket().also { servers += it }
                server.bind(InetSocketAddress(inbound.optString("listen", "0.0.0.0"), inbound.getInt("port")))
                thread(isDaemon = true, name = "core-${inbound.optString("tag")}") { accept(server, socks, tag) }
            }
        } catch (t: Throwable) {
            closeAll()
            throw t
        }
        this.tunFd = tunFd
        isRunning = true
        handler.startup()
    }

    @Synchronized
    fun stopLoop() {
        if (!isRunning) return
        isRunning = false
        closeAll()
        tunFd = -1
        handler.shutdown()
    }

    /** Lines "tag,uplink,bytes" and "tag,downlink,bytes" counted since the last query. */
    fun queryAllOutboundTrafficStats(): String =
        counters.entries.joinToString("\n") { "${it.key},${it.value.getAndSet(0)}" }

    private fun closeAll() {
        servers.forEach { runCatching { it.close() } }
        servers.clear()
        sockets.forEach { runCatching { it.close() } }
        sockets.clear()
    }

    private fun accept(server: ServerSocket, socks: Boolean, tag: String) {
        while (!server.isClosed) {
            val client = runCatching { server.accept() }.getOrNull() ?: break
            sockets += client
            thread(isDaemon = true) {
                runCatching { if (socks) serveSocks(client, tag) else serveHttp(client, tag) }
                runCatching { client.close() }
                sockets -= client
            }
        }
    }

    // SOCKS5 without authentication, CONNECT only.
    private fun serveSocks(client: Socket, tag: String) {
        val input = DataInputStream(BufferedInputStream(client.getInputStream()))
        val out = client.getOutputStream()
        if (input.readUnsignedByte() != 5) return
        val methods = ByteArray(input.readUnsignedByte()).also { input.readFully(it) }
        // Only the no-authentication method is offered, whatever the inbound's settings say;
        // Xray's socks inbound can require a username and password, and can relay UDP, both of
        // which this stub never does.
        if (0.toByte() !in methods) return out.write(byteArrayOf(5, 0xFF.toByte()))
        out.write(byteArrayOf(5, 0))
        val head = ByteArray(4).also { input.readFully(it) }
        val host = when (head[3].toInt()) {
            1 -> InetAddress.getByAddress(ByteArray(4).also { input.readFully(it) }).hostAddress
            3 -> String(ByteArray(input.readUnsignedByte()).also { input.readFully(it) }, Charsets.US_ASCII)
            4 -> InetAddress.getByAddress(ByteArray(16).also { input.readFully(it) }).hostAddress
            else -> return
        }
        val port = input.readUnsignedShort()
        if (head[1].toInt() != 1) return out.write(byteArrayOf(5, 7, 0, 1, 0, 0, 0, 0, 0, 0))
        val remote = runCatching { Socket(host, port) }
            .getOrElse { return out.write(byteArrayOf(5, 5, 0, 1, 0, 0, 0, 0, 0, 0)) }
        out.write(byteArrayOf(5, 0, 0, 1, 0, 0, 0, 0, 0, 0))
        relay(client, input, remote, ByteArray(0), tag)
    }

    // HTTP proxy: CONNECT tunnels, and plain requests with an absolute URI sent on to their host.
    private fun serveHttp(client: Socket, tag: String) {
        val input = BufferedInputStream(client.getInputStream())
        val out = client.getOutputStream()
        val lines = readHead(input)?.split("\r\n") ?: return
        val (method, target, version) = lines[0].split(" ").takeIf { it.size == 3 } ?: return
        val connect = method.equals("CONNECT", ignoreCase = true)
        val uri = URI(if (connect) "tcp://$target" else target)
        val port = if (uri.port != -1) uri.port else if (uri.scheme == "https") 443 else 80
        val host = uri.host ?: return
        val remote = runCatching { Socket(host, port) }
            .getOrElse { return out.write("HTTP/1.1 502 Bad Gateway\r\n\r\n".toByteArray()) }
        val first = if (connect) {
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray())
            ByteArray(0)
        } else {
            val path = uri.rawPath.ifEmpty { "/" } + (uri.rawQuery?.let { "?$it" } ?: "")
            val headers = lines.drop(1).filterNot { it.startsWith("Proxy-", ignoreCase = true) }
            ("$method $path $version\r\n" + headers.joinToString("") { "$it\r\n" } + "\r\n").toByteArray(Charsets.ISO_8859_1)
        }
        relay(client, input, remote, first, tag)
    }

    /** The request head up to the blank line, without it; null when the stream ends first. */
    private fun readHead(input: InputStream): String? {
        val buf = ByteArrayOutputStream()
        var match = 0
        while (match < 4) {
            val b = input.read()
            if (b == -1) return null
            buf.write(b)
            match = if (b == "\r\n\r\n"[match].code) match + 1 else if (b == '\r'.code) 1 else 0
        }
        return buf.toString(Charsets.ISO_8859_1.name()).dropLast(4)
    }

    private fun relay(client: Socket, clientIn: InputStream, remote: Socket, first: ByteArray, tag: String) {
        sockets += remote
        val up = counters.computeIfAbsent("$tag,uplink") { AtomicLong() }
        val down = counters.computeIfAbsent("$tag,downlink") { AtomicLong() }
        try {
            remote.getOutputStream().write(first)
            up.addAndGet(first.size.toLong())
            val upstream = thread(isDaemon = true) {
                pump(clientIn, remote.getOutputStream(), up)
                runCatching { remote.shutdownOutput() }
            }
            pump(remote.getInputStream(), client.getOutputStream(), down)
            runCatching { client.shutdownOutput() }
            upstream.join()
        } finally {
            runCatching { remote.close() }
            sockets -= remote
        }
    }

    private fun pump(from: InputStream, to: OutputStream, counter: AtomicLong) {
        val buf = ByteArray(16 * 1024)
        runCatching {
            while (true) {
                val n = from.read(buf)
                if (n < 0) break
                to.write(buf, 0, n)
                to.flush()
                counter.addAndGet(n.toLong())
            }
        }
    }
}
