/*
 * Wraps the native Xray core as one process-wide object: it prepares the native environment once,
 * runs a single long-lived controller bound to a TUN descriptor, and publishes the core version
 * and running state as StateFlows. Traffic counters polled from that controller are added into
 * session totals, and these totals share one lock with initialization, start and stop. The delay
 * test builds its own ping config, and the download test starts a second controller without TUN
 * and streams a URL through its local SOCKS port with OkHttp. A nested tailer feeds newly appended
 * complete lines of a core log file to LogBus. start and both tests call ensureInitialized before
 * touching the core.
 */
package tech.melnorel.prime.core

import android.content.Context
import go.Seq
import java.io.File
import java.io.IOException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import libv2ray.CoreCallbackHandler
import libv2ray.CoreController
import libv2ray.Libv2ray
import tech.melnorel.prime.data.model.PrimeSettings
import tech.melnorel.prime.data.model.Profile
import tech.melnorel.prime.data.model.locationLabel
import tech.melnorel.prime.util.Formatters

// Обёртка над Xray-core (libv2ray): запуск/остановка контроллера, метрики и тесты.
object XrayCore {

    /**
     * Stays empty until checkVersionX succeeds inside ensureInitialized; a failed version check
     * leaves it unchanged.
     */
    private val _version = MutableStateFlow("")
    val version: StateFlow<String> = _version.asStateFlow()

    /**
     * Written both by the core callbacks and directly by start and stop, so it can flip before the
     * startup event arrives.
     */
    private val _running = MutableStateFlow(false)
    val running: StateFlow<Boolean> = _running.asStateFlow()

    /**
     * Read once outside the lock as a fast path and again inside it, so concurrent first calls run
     * the setup body a single time.
     */
    private var initialized = false
    private var assetsPath: String = ""
    /**
     * Created lazily by start and never cleared by stop, so later starts reuse the same controller
     * instance.
     */
    private var controller: CoreController? = null

    // Накопленная сессия: суммируем delta-счётчики, которые отдаёт ядро.
    private var uplinkTotal: Long = 0
    /**
     * Both totals are zeroed by start and resetTraffic and grow by each poll's deltas in
     * sampleTraffic.
     */
    private var downlinkTotal: Long = 0

    /**
     * Guards initialization, controller creation and start/stop, and updates of the session
     * totals.
     */
    private val lock = Any()

    // Маппим события ядра в LogBus и флаг running.
    private val callback = object : CoreCallbackHandler {
        override fun startup(): Long {
            LogBus.info("Ядро Xray запущено")
            _running.value = true
            return 0
        }

        override fun shutdown(): Long {
            LogBus.info("Ядро Xray остановлено")
            _running.value = false
            return 0
        }

        // Null or blank statuses are dropped; code 1 is logged as an error and every other code as
        // info, e.g. (0, "  ready ") logs "ready" as info.
        override fun onEmitStatus(code: Long, status: String?): Long {
            val msg = status?.trim().orEmpty()
            if (msg.isNotEmpty()) {
                if (code == 1L) LogBus.error(msg) else LogBus.info(msg)
            }
            return 0
        }
    }

    /**
     * Seq.setContext runs before any libv2ray call. Failures of initCoreEnv or checkVersionX are
     * only logged and initialized is still set, so a failed setup is not retried on later calls.
     */
    fun ensureInitialized(context: Context) {
        if (initialized) return
        synchronized(lock) {
            if (initialized) return
            val appCtx = context.applicationContext
            Seq.setContext(appCtx)

            assetsPath = ensureAssets(appCtx).absolutePath

            runCatching { Libv2ray.initCoreEnv(assetsPath, "") }
                .onFailure { LogBus.error("initCoreEnv: ${it.message}") }

            runCatching { Libv2ray.checkVersionX() }
                .onSuccess {
                    _version.value = it.trim()
                    LogBus.info("Версия ядра: ${it.trim()}")
                }
                .onFailure { LogBus.error("checkVersionX: ${it.message}") }
            initialized = true
        }
    }

    // Путь, куда раскладываем geo-ассеты ядра.
    fun assetsDirectory(): String = assetsPath

    /**
     * Seeds the geo assets first, then returns their directory for initCoreEnv.
     */
    private fun ensureAssets(app: Context): File {
        GeoAssets.ensureSeeded(app)
        return GeoAssets.directory(app)
    }

    // ---------- Запуск/остановка ----------

    /**
     * Запускает ядро с переданным конфигом и fd TUN-интерфейса.
     */
    fun start(context: Context, configJson: String, tunFd: Int): Boolean {
        ensureInitialized(context)
        synchronized(lock) {
            val existing = controller
            // An already running controller counts as success and its traffic totals are kept, not
            // reset.
            if (existing != null && existing.isRunning) {
                LogBus.warn("Ядро уже запущено")
                return true
            }

            uplinkTotal = 0
            downlinkTotal = 0

            // Reuses the existing controller if present, otherwise creates one with the shared
            // callback and stores it.
            val ctrl = controller ?: Libv2ray.newCoreController(callback).also { controller = it }
            return try {
                ctrl.startLoop(configJson, tunFd)
                // Set right after startLoop returns rather than waiting for the startup callback;
                // on an exception the controller is kept but running becomes false.
                _running.value = true
                true
            } catch (t: Throwable) {
                LogBus.error("startLoop: ${t.message ?: t.javaClass.simpleName}")
                _running.value = false
                false
            }
        }
    }

    /**
     * Does nothing if start never created a controller; a failing stopLoop is logged and running
     * is set to false regardless.
     */
    fun stop() {
        synchronized(lock) {
            controller?.let {
                runCatching { it.stopLoop() }
                    .onFailure { e -> LogBus.warn("stopLoop: ${e.message}") }
                _running.value = false
            }
        }
    }

    /**
     * Reads the controller without the lock and reports false when none exists.
     */
    fun isRunning(): Boolean = controller?.isRunning == true

    // ---------- Метрики ----------

    /**
     * Опрашивает ядро и возвращает накопленные (uplink, downlink) за сессию.
     */
    fun sampleTraffic(): Pair<Long, Long> {
        // With no controller, or one that is not running, the last totals come back unchanged.
        val ctrl = controller ?: return uplinkTotal to downlinkTotal
        if (!ctrl.isRunning) return uplinkTotal to downlinkTotal

        val raw = runCatching { ctrl.queryAllOutboundTrafficStats() }.getOrNull().orEmpty()
        if (raw.isBlank()) return uplinkTotal to downlinkTotal

        // Построчно: второе поле — имя счётчика (uplink/downlink), третье — значение.
        var up = 0L; var down = 0L
        raw.split('\n').forEach { line ->
            val parts = line.split(',')
            if (parts.size >= 3) {
                val tag = parts[1]
                // A line such as "x,uplink,1200" adds 1200 to up; lines with fewer than three
                // fields are skipped and a non-numeric value counts as 0. uplink is matched first,
                // by substring and ignoring case.
                val delta = parts[2].trim().toLongOrNull() ?: 0L
                if (tag.contains("uplink", ignoreCase = true)) up += delta
                else if (tag.contains("downlink", ignoreCase = true)) down += delta
            }
        }
        // Only the addition happens under the lock; the query and parsing run outside it.
        synchronized(lock) {
            uplinkTotal += up
            downlinkTotal += down
        }
        return uplinkTotal to downlinkTotal
    }

    fun resetTraffic() {
        synchronized(lock) {
            uplinkTotal = 0; downlinkTotal = 0
            // The result is discarded: the query drains pending deltas so the next sample counts
            // from zero.
            runCatching { controller?.queryAllOutboundTrafficStats() }
        }
    }

    // ---------- Утилиты ----------

    fun measureDelay(context: Context, profile: Profile, settings: PrimeSettings): Long {
        ensureInitialized(context)
        val config = XrayConfigBuilder.buildPingConfig(profile, settings)
        return try {
            val ms = Libv2ray.measureOutboundDelay(config, ShareLinkParser.PING_URL)
            if (ms > 0) ms else -1
        } catch (t: Throwable) {
            LogBus.warn("Проверка задержки не удалась (${profile.locationLabel}): ${t.message ?: t.javaClass.simpleName}")
            -1
        }
    }

    /**
     * Every failure path returns SpeedResult(0, 0, 0) so callers only need to check ok.
     */
    fun measureDownload(
        context: Context,
        profile: Profile,
        settings: PrimeSettings,
        onSample: ((bytesPerSecond: Long) -> Unit)? = null,
    ): SpeedResult {
        ensureInitialized(context)
        val port = freePort() ?: run {
            LogBus.warn("Тест скорости: нет свободного порта (${profile.locationLabel})")
            return SpeedResult(0, 0, 0)
        }
        val config = try {
            XrayConfigBuilder.buildSpeedConfig(profile, settings, port)
        } catch (t: Throwable) {
            LogBus.warn("Тест скорости: конфигурация не собралась (${profile.locationLabel}): ${t.message}")
            return SpeedResult(0, 0, 0)
        }

        // Отдельный контроллер без TUN: ждём сигнала startup, затем качаем через его локальный порт.
        val readyLatch = java.util.concurrent.CountDownLatch(1)
        // This callback only releases the latch; status and shutdown events are ignored so the
        // test core never touches the main running flag or LogBus.
        val cb = object : CoreCallbackHandler {
            override fun startup(): Long { readyLatch.countDown(); return 0 }
            override fun shutdown(): Long = 0
            override fun onEmitStatus(code: Long, status: String?): Long = 0
        }
        val ctrl = runCatching { Libv2ray.newCoreController(cb) }.getOrNull()
            ?: run {
                LogBus.warn("Тест скорости: ядро не создалось (${profile.locationLabel})")
                return SpeedResult(0, 0, 0)
            }
        return try {
            // -1 stands in for a TUN descriptor since this controller only serves the local SOCKS
            // inbound.
            ctrl.startLoop(config, -1)
            // Waits at most 6 seconds for startup; the early return still passes through finally,
            // which stops the loop.
            if (!readyLatch.await(6, java.util.concurrent.TimeUnit.SECONDS)) {
                LogBus.warn("Тест скорости: ядро не поднялось (${profile.locationLabel})")
                return SpeedResult(0, 0, 0)
            }
            downloadThrough(port, profile, settings, onSample)
        } catch (t: Throwable) {
            LogBus.warn("Тест скорости не удался (${profile.locationLabel}): ${t.message ?: t.javaClass.simpleName}")
            SpeedResult(0, 0, 0)
        } finally {
            runCatching { ctrl.stopLoop() }
        }
    }

    /**
     * ok holds only for a positive rate; mbps converts bytes to megabits, e.g. 1,250,000 B/s gives
     * 10.0.
     */
    data class SpeedResult(val bytes: Long, val millis: Long, val bytesPerSecond: Long) {
        val ok: Boolean get() = bytesPerSecond > 0
        val mbps: Double get() = bytesPerSecond * 8.0 / 1_000_000.0
    }

    /**
     * Binds port 0 so the OS picks a free port, reads it, and closes the socket; null when binding
     * fails.
     */
    private fun freePort(): Int? {
        return runCatching {
            java.net.ServerSocket(0).use { it.localPort }
        }.getOrNull()
    }

    /**
     * Качает через локальный socks-inbound с URL пользователя или дефолтом.
     */
    private fun downloadThrough(
        port: Int,
        profile: Profile,
        settings: PrimeSettings,
        onSample: ((Long) -> Unit)?,
    ): SpeedResult {
        // Пользовательский URL — первый, публичные зеркала — запасные
        // (ok только если реально прочитали). Если он пуст — дефолт Cloudflare.
        val primary = settings.speedTestUrl.ifBlank {
            "https://speed.cloudflare.com/__down?bytes=10000000"
        }
        // distinct drops a mirror that equals the user's URL, so no address is tried twice.
        val urls = (listOf(primary) + speedUrls).distinct()

        for (url in urls) {
            // An exception counts as a zero result; the first URL that actually delivers bytes
            // wins.
            val r = runCatching { tryDownload(port, url, settings, onSample) }.getOrElse { SpeedResult(0, 0, 0) }
            if (r.ok) {
                LogBus.info("Скорость ${profile.locationLabel}: ${Formatters.mbit(r.mbps)}")
                return r
            }
        }
        LogBus.warn("Тест скорости: не удалось скачать (${profile.locationLabel})")
        return SpeedResult(0, 0, 0)
    }

    private fun tryDownload(
        port: Int,
        url: String,
        settings: PrimeSettings,
        onSample: ((Long) -> Unit)?,
    ): SpeedResult {
        // Settings are clamped, e.g. a 500 ms timeout becomes 1000 and 90,000 becomes 60,000;
        // bytes are held between 256,000 and 200,000,000.
        val budgetMs = settings.speedTestTimeoutMs.coerceIn(1000, 60_000)
        val budgetBytes = settings.speedTestBytes.coerceIn(256_000, 200_000_000)

        // All traffic goes through the test core's SOCKS port; the call timeout is the budget plus
        // 4 seconds, e.g. 10,000 ms gives 14,000 ms.
        val client = okhttp3.OkHttpClient.Builder()
            .proxy(java.net.Proxy(java.net.Proxy.Type.SOCKS,
                java.net.InetSocketAddress("127.0.0.1", port)))
            .connectTimeout(8, java.util.concurrent.TimeUnit.SECONDS)
            .readTimeout(budgetMs.toLong(), java.util.concurrent.TimeUnit.MILLISECONDS)
            .callTimeout((budgetMs.toLong() + 4_000L), java.util.concurrent.TimeUnit.MILLISECONDS)
            .retryOnConnectionFailure(false)
            .build()
        // Requests an uncompressed body so the counted bytes match what was transferred.
        val req = okhttp3.Request.Builder()
            .url(url)
            .header("User-Agent", "MelnoRel Connect")
            .header("Accept-Encoding", "identity")
            .build()
        // A non-2xx response yields a zero result without reading the body.
        return client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) return SpeedResult(0, 0, 0)
            val src = resp.body.source()
            val buf = okio.Buffer()
            var total = 0L
            var start = System.nanoTime()
            var lastSample = start
            val deadline = start + budgetMs * 1_000_000L
            // Stops on the byte budget, end of stream, an IOException or the deadline; the
            // deadline is checked only after a read returns, so one blocking read may run past it
            // up to the read timeout.
            while (total < budgetBytes) {
                val read = try { src.read(buf, 64 * 1024) } catch (e: IOException) { break }
                if (read == -1L) break
                total += read
                // Downloaded data is discarded; only its size matters.
                buf.clear()
                val now = System.nanoTime()
                // Reports at most every 200 ms, e.g. 3,000,000 bytes after 1500 ms gives 2,000,000
                // B/s.
                if (onSample != null && now - lastSample >= 200_000_000L) {
                    val ms = ((now - start) / 1_000_000).coerceAtLeast(1)
                    onSample(total * 1000L / ms)
                    lastSample = now
                }
                if (now >= deadline) break
            }
            // At least 1 ms, so the rate division never divides by zero.
            val elapsedMs = ((System.nanoTime() - start) / 1_000_000).coerceAtLeast(1)
            if (total <= 0) SpeedResult(0, 0, 0)
            else SpeedResult(total, elapsedMs, total * 1000 / elapsedMs)
        }
    }

    /**
     * Tried after the user's URL, in this order.
     */
    private val speedUrls = listOf(
        "https://cachefly.cachefly.net/10mb.test",
        "https://speed.hetzner.de/10MB.bin",
    )

    /** Читает файл-журнал ядра инкрементально. Byte-offset + ограничение размера одного чтения. */
    class LogTailer(private val file: File) {
        // Bytes of the file already consumed; leftover holds text after the last newline, carried
        // into the next poll.
        private var offset: Long = 0
        private var leftover: String = ""

        // Deletes the file as well, so reading restarts from an empty log.
        fun reset() { offset = 0; leftover = ""; if (file.exists()) file.delete() }

        fun poll() {
            if (!file.exists()) return
            val size = file.length()
            // Returns while the file holds no bytes past the current offset.
            if (size <= offset) return
            runCatching {
                java.io.RandomAccessFile(file, "r").use { raf ->
                    raf.seek(offset)
                    // One poll reads at most 512 KiB.
                    val chunk = (size - offset).coerceAtMost(512 * 1024)
                    val buf = ByteArray(chunk.toInt())
                    raf.readFully(buf)
                    // Whole lines only, as a newline never falls inside a multi-byte character; a
                    // line longer than one read is taken as it is.
                    val nl = buf.lastIndexOf('\n'.code.toByte())
                    // E.g. a 1000-byte chunk whose last newline is at index 899 consumes 900 bytes
                    // and re-reads the remaining 100 next time; a short chunk without a newline
                    // consumes 0.
                    val used = if (nl >= 0 || chunk < 512 * 1024) nl + 1 else buf.size
                    offset += used
                    val text = leftover + String(buf, 0, used, Charsets.UTF_8)
                    val lines = text.split('\n')
                    // After a cut at a newline the last piece is empty; after a full 512 KiB read
                    // without a newline it keeps the fragment for the next poll.
                    leftover = lines.last()
                    lines.dropLast(1).forEach(LogBus::ingestCoreLine)
                }
            }
        }
    }

    /**
     * Returns the raw stats text without adding it to the session totals, or an empty string when
     * there is no controller or the query fails.
     */
    fun trafficSnapshot(): String =
        runCatching { controller?.queryAllOutboundTrafficStats() }.getOrNull().orEmpty()
}
