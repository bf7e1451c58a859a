// A stand-in for libv2ray.Libv2ray, the entry point of the Xray core, a native Go library that
// can't be had here. Its controllers open the config's socks and http inbounds and relay each
// connection straight to its destination; the delay test times a TCP connect to the proxy server.
package libv2ray

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import org.json.JSONObject

object Libv2ray {
    @Volatile private var assetsPath = ""

    fun initCoreEnv(assetsPath: String, key: String) {
        this.assetsPath = assetsPath
    }

    fun checkVersionX(): String = "Prime core stand-in 1.0 (direct relay, no proxy protocols)"

    fun newCoreController(handler: CoreCallbackHandler): CoreController = CoreController(handler)

    /** Milliseconds a TCP connect to the first proxy outbound's server takes; throws when it fails. */
    fun measureOutboundDelay(config: String, url: String): Long {
        val outbounds = JSONObject(config).optJSONArray("outbounds")
            ?: throw IOException("config has no outbounds")
        val proxy = (0 until outbounds.length()).mapNotNull { outbounds.optJSONObject(it) }
            .firstOrNull { it.optString("protocol") !in LOCAL_PROTOCOLS }
            ?: throw IOException("config has no proxy outbound")
        val settings = proxy.optJSONObject("settings") ?: JSONObject()
        val server = (settings.optJSONArray("vnext") ?: settings.optJSONArray("servers"))?.optJSONObject(0)
            ?: throw IOException("outbound ${proxy.optString("tag")} names no server")
        val started = System.nanoTime()
        Socket().use { it.connect(InetSocketAddress(server.getString("address"), server.getInt("port")), 5000) }
        return ((System.nanoTime() - started) / 1_000_000).coerceAtLeast(1)
    }

    private val LOCAL_PROTOCOLS = setOf("freedom", "blackhole", "dns", "loopback")
}
