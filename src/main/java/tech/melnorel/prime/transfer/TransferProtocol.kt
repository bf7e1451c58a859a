package tech.melnorel.prime.transfer

import android.net.Uri

import java.net.Inet4Address
import java.net.NetworkInterface
import java.security.SecureRandom
import java.util.Collections

object TransferProtocol {
    const val VERSION = 1
    const val NSD_SERVICE_TYPE = "_melnorel-prime._tcp."
    const val BEACON_PORT = 47654
    const val BEACON_INTERVAL_MS = 2_000L
    const val STALE_AFTER_MS = 15_000L
    const val POLL_INTERVAL_MS = 5_000L
    const val HTTP_CONNECT_TIMEOUT_MS = 4_000L
    const val HTTP_READ_TIMEOUT_MS = 6_000L
    const val HTTP_TRANSFER_TIMEOUT_MS = 30_000L

    /** Where TvReceiver sends its beacon: the LAN broadcast address; tests point it at this machine. */
    @Volatile
    var beaconHost = "255.255.255.255"

    private val random = SecureRandom()

    /**
     * nextInt(900_000) yields 0..899_999, so codes run from 100000 to 999999 and always have six
     * digits.
     */
    fun newPairingCode(): String = (100_000 + random.nextInt(900_000)).toString()

    const val QR_SCHEME = "melnorel"
    const val QR_AUTHORITY = "tv"

    fun qrUri(host: String, port: Int, name: String, code: String): String =
        Uri.Builder()
            .scheme(QR_SCHEME)
            .authority(QR_AUTHORITY)
            .appendQueryParameter("host", host)
            .appendQueryParameter("port", port.toString())
            .appendQueryParameter("name", name)
            .appendQueryParameter("code", code)
            .build()
            .toString()

    data class QrTarget(
        val host: String,
        val port: Int,
        val name: String,
        val code: String,
    )

    fun parseQr(raw: String?): QrTarget? {
        val value = raw?.trim().orEmpty()
        if (value.isEmpty()) return null
        val uri = runCatching { Uri.parse(value) }.getOrNull() ?: return null
        // A URI with no scheme or authority is rejected, because a null receiver never equals the
        // non-null constant.
        if (!uri.scheme.equals(QR_SCHEME, ignoreCase = true)) return null
        if (!uri.authority.equals(QR_AUTHORITY, ignoreCase = true)) return null
        val host = uri.getQueryParameter("host")?.trim().orEmpty()
        val port = uri.getQueryParameter("port")?.toIntOrNull() ?: return null
        val name = uri.getQueryParameter("name")?.trim().orEmpty()
        val code = uri.getQueryParameter("code")?.trim().orEmpty()
        // For example, port=0 or port=70000 returns null, and a blank name falls back to the
        // default label below.
        if (host.isEmpty() || code.isEmpty() || port !in 1..65535) return null
        return QrTarget(
            host = host,
            port = port,
            name = name.ifBlank { "Телевизор" },
            code = code,
        )
    }

    fun localIpv4(): String? = runCatching {
        Collections.list(NetworkInterface.getNetworkInterfaces())
            .asSequence()
            .filter { it.isUp && !it.isLoopback }
            .sortedByDescending { iface ->
                when {
                    iface.name.startsWith("eth") -> 3
                    iface.name.startsWith("wlan") -> 2
                    iface.name.startsWith("ap") -> 1
                    else -> 0
                }
            }
            .flatMap { iface -> Collections.list(iface.inetAddresses).asSequence() }
            .filterIsInstance<Inet4Address>()
            .firstOrNull { !it.isLoopbackAddress && it.isSiteLocalAddress }
            ?.hostAddress
    }.getOrNull()
}
