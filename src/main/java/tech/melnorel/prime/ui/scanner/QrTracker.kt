package tech.melnorel.prime.ui.scanner

import androidx.compose.ui.geometry.Offset

/**
 * Smooths a frame-to-frame-jittery value+QUAD stream and decides when the QR is "stably stuck".
 * Pure Compose [Offset] math.
 *
 * The smoothed [State.quad] is an exponential moving average of the raw quad; on the FIRST frame it
 * equals the raw. The lock engages only once the same value has been seen on at least
 * lockAfterFrames consecutive frames AND has been the candidate for at least lockAfterMs.
 */
class QrTracker(
    private val smoothing: Float = 0.4f,
    private val lockAfterMs: Long = LOCK_AFTER_MS,
    private val lockAfterFrames: Int = LOCK_AFTER_FRAMES,
) {

    data class State(
        val quad: List<Offset> = emptyList(),
        val value: String? = null,
        val locked: Boolean = false,
        /** 0f..1f while tracking the candidate, 1f once locked. */
        val progress: Float = 0f,
    )

    private var candidate: String? = null
    private var candidateSinceMs = 0L
    private var frames = 0
    private var locked = false
    private var smoothed: List<Offset>? = null

    /**
     * Updates with the newest detection. Null/blank value or a quad with fewer than four corners
     * means no QR: tracking is reset and an empty state is returned.
     */
    fun update(value: String?, quad: List<Offset>?, nowMs: Long): State {
        if (value.isNullOrBlank() || quad == null || quad.size < 4) {
            clear()
            return State()
        }
        smoothed = smooth(smoothed, quad, smoothing)
        // The smoothed quad is kept across a value change, and only the streak, timer and lock
        // restart.
        if (value != candidate) {
            // New candidate: contiguous-frame streak must rebuild before the timed lock.
            candidate = value
            candidateSinceMs = nowMs
            frames = 1
            locked = false
        } else if (++frames >= lockAfterFrames && !locked && nowMs - candidateSinceMs >= lockAfterMs) {
            locked = true
        }
        // Progress follows time only, so 250 ms in gives 0.5, and it can reach 1f before the frame
        // count allows the lock.
        val progress = if (locked) 1f else ((nowMs - candidateSinceMs).toFloat() / lockAfterMs).coerceIn(0f, 1f)
        return State(
            // Locked frames still report the live smoothed quad.
            quad = smoothed ?: quad,
            value = value,
            locked = locked,
            progress = progress,
        )
    }

    /** Drops all tracking state. */
    fun clear() {
        candidate = null
        candidateSinceMs = 0L
        frames = 0
        locked = false
        smoothed = null
    }

    companion object {
        /** Default lock thresholds: time and consecutive frames on the same value. */
        const val LOCK_AFTER_MS = 500L
        const val LOCK_AFTER_FRAMES = 6

        /** Blends [next] into [previous]; [alpha] = 1 snaps to the raw quad (index-wise). */
        fun smooth(
            previous: List<Offset>?,
            next: List<Offset>,
            alpha: Float,
        ): List<Offset> {
            // A first frame or a changed corner count snaps to the raw quad instead of blending
            // mismatched indices.
            if (previous == null || previous.size != next.size) return next
            val a = alpha.coerceIn(0f, 1f)
            return next.mapIndexed { i, o ->
                val p = previous[i]
                // For example, p.x=100, o.x=200 and a=0.4 give 140.
                Offset(x = p.x + (o.x - p.x) * a, y = p.y + (o.y - p.y) * a)
            }
        }
    }
}
