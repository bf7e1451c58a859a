// A stand-in for libv2ray.CoreCallbackHandler of the Xray core library, which can't be had here:
// the core calls it when it has started, when it has stopped and with status lines.
package libv2ray

interface CoreCallbackHandler {
    fun startup(): Long
    fun shutdown(): Long
    fun onEmitStatus(code: Long, status: String?): Long
}
