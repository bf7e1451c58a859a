package tech.melnorel.prime.ui

/**
 * Status of the automatic smart-connect flow so the UI can show progress and
 * the outcome message.
 */
data class SmartConnectState(
    val stage: SmartStage = SmartStage.IDLE,
    val done: Int = 0,
    val total: Int = 0,
    /** Human label of the config currently being tested. */
    val location: String = "",
    /** Human-readable outcome message. */
    val message: String = "",
    /** Id of the selected profile, if any. */
    val selectedId: String? = null,
    val pingMs: Long = -1,
    val mbps: Double = 0.0,
    /** Country code, or null when unknown. */
    val countryCode: String? = null,
) {
    /**
     * True only during PING or SPEED, so IDLE, DONE and FAILED all read as not running.
     */
    val running get() = stage == SmartStage.PING || stage == SmartStage.SPEED
}
