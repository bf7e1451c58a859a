/*
 * Collects log messages into a bounded in-memory buffer, masking matching hosts and IPv4 addresses
 * first, then mirrors each one to logcat and sends warnings and errors to Telemetry breadcrumbs.
 * Writers call add, either directly, through the level helpers, or through ingestCoreLine for
 * bracket-tagged lines. The buffer and id counter are shared state guarded by lock. Observers read
 * entries, which a delayed coroutine updates with a snapshot, so a burst of adds reaches them as
 * one list.
 */
package tech.melnorel.prime.core

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

object LogBus {
    const val LEVEL_APP = "app"
    const val LEVEL_INFO = "info"
    const val LEVEL_DEBUG = "debug"
    const val LEVEL_WARNING = "warning"
    const val LEVEL_ERROR = "error"
    private const val MASK = "•••"

    data class Entry(
        val id: Long,
        val timeMs: Long,
        val level: String,
        val message: String,
    )

    /**
     * Once there are 1500 entries, each add drops the oldest one. Ids keep rising, so the oldest
     * remaining id shows how many were trimmed.
     */
    private const val CAPACITY = 1500
    private val lock = Any()
    private val buffer = ArrayDeque<Entry>()
    private var nextId = 1L

    internal val _entries = MutableStateFlow<List<Entry>>(emptyList())
    val entries: StateFlow<List<Entry>> = _entries.asStateFlow()
    /**
     * Volatile because it is written both by callers of add and by the flush coroutine on
     * Dispatchers.Default.
     */
    @Volatile private var flushJob: Job? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)


    private val providerDomains =
        listOf("provider-one.example", "provider-two.example", "prime-app.example")


    private val safeHosts = setOf(
        "localhost",
        "dns.google",
        "dns.google.com",
        "cloudflare-dns.com",
    )


    private val safeAddresses = setOf(
        "0.0.0.0",
        "127.0.0.1",
        "10.1.10.1",
        "10.1.10.2",
        "8.8.8.8",
        "8.8.4.4",
        "1.1.1.1",
        "1.0.0.1",
        "77.88.8.8",
        "77.88.8.1",
    )


    /**
     * Matches a token that starts with a letter and has at least one dot. A trailing dot is left
     * out, so "a.example." matches "a.example", which fits registerSecret stripping trailing dots.
     */
    private val hostRegex =
        Regex("""(?<![A-Za-z0-9_.-])[A-Za-z][A-Za-z0-9_-]*(?:\.[A-Za-z0-9_-]+)+(?![A-Za-z0-9_-])""")
    private val ipv4Regex =
        Regex("""(?<![0-9.])(?:\d{1,3}\.){3}\d{1,3}(?![0-9.])""")

    private val secretLock = Any()
    private val secrets = LinkedHashSet<String>()

    fun registerSecret(value: String?) {
        // Secrets are normalized the same way redact lowercases each host, so the match ignores
        // case. A null or blank value becomes empty and is ignored.
        val v = value?.trim()?.trimEnd('.')?.lowercase() ?: ""
        if (v.isEmpty()) return
        synchronized(secretLock) {
            secrets.add(v)
        }
    }

    fun clearSecrets() {
        synchronized(secretLock) {
            secrets.clear()
        }
    }

    fun redact(message: String): String {
        if (message.isBlank()) return message

        val withHostsMasked = hostRegex.replace(message) { m ->
            val value = m.value
            val lower = value.lowercase()

            // Домен (или его поддомен) совпадает с зарегистрированным секретом
            val isSecret = synchronized(secretLock) {
                // The leading dot limits matches to the secret itself or its subdomains:
                // "corp.example" masks "vpn.corp.example" but not "mycorp.example".
                secrets.any { s -> lower == s || lower.endsWith(".$s") }
            }

            val isProvider = providerDomains.any { dom ->
                lower == dom || lower.endsWith(".$dom")
            }

            // safeHosts никогда не маскируются
            val shouldMask = !safeHosts.contains(lower) && (isSecret || isProvider)
            if (shouldMask) MASK else value
        }

        // IPv4 replacement runs on the host-masked text. MASK has no digits, so it cannot be
        // matched again.
        return ipv4Regex.replace(withHostsMasked) { m ->
            val value = m.value
            if (safeAddresses.contains(value)) value else MASK
        }
    }

    fun add(level: String, message: String) {
        if (message.isBlank()) return
        // Redaction runs before the buffer, logcat and telemetry, so none of them receive the raw
        // message.
        val text = redact(message).trimEnd()
        synchronized(lock) {
            buffer.addLast(Entry(nextId++, System.currentTimeMillis(), level, text))
            while (buffer.size > CAPACITY) buffer.removeFirst()
        }
        // A failure in the logcat call does not stop the telemetry breadcrumb or the flush.
        runCatching {
            when (level) {
                LEVEL_ERROR -> Log.e(TAG, text)
                LEVEL_WARNING -> Log.w(TAG, text)
                LEVEL_DEBUG -> Log.d(TAG, text)
                else -> Log.i(TAG, text)
            }
        }
        // Telemetry breadcrumb для warning/error. No-op при выключенной telemetry.
        if (level == LEVEL_ERROR || level == LEVEL_WARNING) Telemetry.breadcrumb(text)
        scheduleFlush()
    }

    fun error(message: String) = add(LEVEL_ERROR, message)
    fun warn(message: String) = add(LEVEL_WARNING, message)
    fun info(message: String) = add(LEVEL_INFO, message)
    fun app(message: String) = add(LEVEL_APP, message)


    fun ingestCoreLine(line: String) {
        val clean = line.trim()
        if (clean.isEmpty()) return
        // The checks run in order, so a line with both "[Error]" and "[Warning]" is treated as an
        // error. A line with no tag defaults to info.
        val level = when {
            clean.contains("[Error]", ignoreCase = true) -> LEVEL_ERROR
            clean.contains("[Warning]", ignoreCase = true) -> LEVEL_WARNING
            clean.contains("[Info]", ignoreCase = true) -> LEVEL_INFO
            clean.contains("[Debug]", ignoreCase = true) -> LEVEL_DEBUG
            else -> LEVEL_INFO
        }
        // "[Warning] dial failed" becomes "dial failed". A line without ']' is kept whole, and so
        // is a line with nothing after its first ']'.
        val content = clean.substringAfter(']', clean).trim().ifBlank { clean }
        add(level, content)
    }

    fun clear() {
        synchronized(lock) { buffer.clear() }
        // Publishes the empty list at once rather than waiting for a flush.
        _entries.value = emptyList()
    }

    fun snapshot(): List<Entry> = synchronized(lock) { buffer.toList() }

    private fun scheduleFlush() {
        // While a flush is pending, later adds are covered by it. The first add opens a 150 ms
        // window, and every add made during that window is published together.
        if (flushJob?.isActive == true) return
        flushJob = scope.launch {
            delay(FLUSH_DELAY_MS)
            // Cleared before the snapshot, so an add that misses it schedules the next flush.
            flushJob = null
            _entries.value = snapshot()
        }
    }

    private const val FLUSH_DELAY_MS = 150L

    private const val TAG = "Prime"
}
