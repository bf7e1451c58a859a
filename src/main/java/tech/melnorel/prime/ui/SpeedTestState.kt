/*
 * Immutable snapshot of one speed test's stage, ping, throughput, location and message.
 */
package tech.melnorel.prime.ui

data class SpeedTestState(
    val stage: SpeedStage = SpeedStage.IDLE,
    val pingMs: Long = -1,
    val mbps: Double = 0.0,
    val location: String = "",
    val message: String = "",
) {
    /**
     * IDLE, DONE and FAILED all read as not running.
     */
    val running get() = stage == SpeedStage.PING || stage == SpeedStage.DOWNLOAD
}
