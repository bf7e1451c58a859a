/*
 * Keeps a directory of .dat geo files in app storage: it seeds them from bundled app assets,
 * replaces them with HTTPS downloads, and publishes progress and the file listing through a
 * StateFlow. detect pulls asset links out of response headers and bodies, whether JSON, plain text
 * or base64. install runs every download under one mutex through downloadOne, which streams into a
 * temp file and then moves it into place. refresh replays the last stored set. The asset list and
 * last update time are kept in SharedPreferences, which init loads; install and refresh call it
 * themselves through requireInit if needed.
 */
package tech.melnorel.prime.core

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import java.net.URI
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashSet
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import tech.melnorel.prime.MessageBus

/**
 * Обновляет geo-файлы (geoip/geosite) по ссылкам из мета-данных подписки.
 */
object GeoAssets {

    /**
     * SharedPreferences file that holds KEY_LAST_ASSETS and KEY_LAST_UPDATED.
     */
    private const val PREFS = "prime_geo"

    /**
     * ignoreUnknownKeys lets a stored list still decode if entries carry extra fields;
     * encodeDefaults writes every field.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    /**
     * Held for the whole of install, so downloads from overlapping install or refresh calls run
     * one at a time and do not interleave their _state updates.
     */
    private val mutex = Mutex()

    /**
     * Connect is capped at 30 s, each read at 120 s, and a whole call at 600 s. A slow but steady
     * large download can therefore still fail on the call cap.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, java.util.concurrent.TimeUnit.SECONDS)
        .readTimeout(120, java.util.concurrent.TimeUnit.SECONDS)
        .callTimeout(600, java.util.concurrent.TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    /**
     * Only these names are seeded by ensureSeeded; other names appear only after a download.
     */
    private val bundledNames = listOf("geoip.dat", "geosite.dat", "geoip-only-cn-private.dat")

    private var initialized = false
    private var appContext: Context? = null
    private var prefs: SharedPreferences? = null
    /**
     * Last non-empty cleaned list passed to install; refresh downloads it again and hasKnownAssets
     * reflects it.
     */
    private var lastAssets: List<Asset> = emptyList()
    /**
     * Wall-clock millis of the last install that replaced at least one file; 0 means none since
     * the preferences were created.
     */
    private var lastUpdatedAt: Long = 0L

    /** Один скачиваемый файл: ссылка и имя, под которым он сохраняется. */
    @Serializable
    data class Asset(val url: String, val file: String)

    /**
     * Snapshot of one .dat file taken by scanFiles; modified is 0 for copies that ensureSeeded
     * reset.
     */
    data class FileInfo(val name: String, val size: Long, val modified: Long)

    /**
     * progress is null while no size is known or between files. hasKnownAssets tells observers
     * whether refresh has a stored set to fetch.
     */
    data class State(
        val isUpdating: Boolean = false,
        val currentFile: String? = null,
        val progress: Float? = null,
        val files: List<FileInfo> = emptyList(),
        val lastUpdatedAt: Long = 0L,
        val lastError: String? = null,
        val hasKnownAssets: Boolean = false,
    )

    /**
     * Only this object writes _state; observers get the read-only view.
     */
    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    /** Каталог с geo-файлами. */
    fun directory(context: Context): File = File(context.applicationContext.filesDir, "assets")

    /**
     * Order matters: prefs must be set before loadAssets reads from it, and seeding must finish
     * before scanFiles lists the directory.
     */
    @Synchronized
    fun init(context: Context) {
        if (initialized) return
        initialized = true
        appContext = context.applicationContext
        prefs = appContext!!.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        lastUpdatedAt = prefs!!.getLong(KEY_LAST_UPDATED, 0L)
        lastAssets = loadAssets()
        ensureSeeded(appContext!!)
        _state.value = State(
            files = scanFiles(appContext!!),
            lastUpdatedAt = lastUpdatedAt,
            hasKnownAssets = lastAssets.isNotEmpty(),
        )
    }

    /** Копирует встроенные geo-файлы из ресурсов, если их ещё нет или они пустые. */
    fun ensureSeeded(context: Context) {
        // Uses the application context so the path matches directory() for any caller.
        val app = context.applicationContext
        val dir = directory(app)
        if (!dir.exists()) dir.mkdirs()
        bundledNames.forEach { name ->
            val target = File(dir, name)
            // Existing non-empty files are left alone, so a downloaded copy is never overwritten
            // by the bundled one. A zero-length file is seeded again.
            if (target.exists() && target.length() > 0L) return@forEach
            // A missing or unreadable bundled asset is only logged; the other names are still
            // tried.
            runCatching {
                app.assets.open(name).use { input ->
                    target.outputStream().use { output -> input.copyTo(output, 64 * 1024) }
                }
                // A seeded copy has no server time, so the first download must not be conditional.
                target.setLastModified(0L)
            }.onFailure { LogBus.warn("Ресурс $name отсутствует: ${it.message}") }
        }
    }

    /**
     * Скачивает файлы geo-набора и возвращает имена обновлённых файлов.
     * Выполняется под [mutex], чтобы загрузки не шли параллельно.
     */
    suspend fun install(context: Context, assets: List<Asset>): List<String> = withContext(Dispatchers.IO) {
        requireInit(context)
        // Blank names are dropped, and names that differ only in case keep the first entry: [(u1,
        // "geoip.dat"), (u2, "GeoIP.dat")] keeps only u1.
        val clean = assets
            .filter { it.file.isNotBlank() }
            .distinctBy { it.file.lowercase() }
        // Returns before taking the lock or storing anything, so an empty detection never erases
        // the previously stored set.
        if (clean.isEmpty()) return@withContext emptyList()

        mutex.withLock {
            ensureSeeded(context)
            // Stored before downloading, so refresh can retry the same set even if every file
            // fails.
            storeAssets(clean)
            _state.value = _state.value.copy(
                isUpdating = true, currentFile = null, progress = null, lastError = null,
            )
            var changed = false
            var failed = false
            val updated = mutableListOf<String>()
            // Files are fetched one after another, and a failure on one does not stop the rest.
            clean.forEach { asset ->
                _state.value = _state.value.copy(currentFile = asset.file, progress = null)
                when (downloadOne(context, asset)) {
                    DownloadOutcome.INSTALLED -> { changed = true; updated += asset.file }
                    DownloadOutcome.UNCHANGED -> Unit
                    DownloadOutcome.FAILED -> failed = true
                }
            }
            // An all-unchanged or all-failed run keeps the old time, so the shown time is that of
            // the last real replacement.
            val now = if (changed) System.currentTimeMillis() else lastUpdatedAt
            if (changed) {
                lastUpdatedAt = now
                prefs?.edit()?.putLong(KEY_LAST_UPDATED, now)?.apply()
            }
            // lastError is set whenever any file failed, even if others were installed in the same
            // run.
            _state.value = _state.value.copy(
                isUpdating = false,
                currentFile = null,
                progress = null,
                files = scanFiles(context),
                lastUpdatedAt = now,
                lastError = if (failed) "Не удалось обновить geo-файлы" else null,
                hasKnownAssets = lastAssets.isNotEmpty(),
            )
            // A run where nothing changed and nothing failed posts no message here; refresh
            // reports that case itself.
            if (updated.isNotEmpty()) {
                val names = updated.joinToString(", ")
                LogBus.info("Geo-файлы обновлены: $names")
                MessageBus.post("Geo-файлы обновлены: $names")
            } else if (failed) {
                MessageBus.post("Не удалось обновить geo-файлы")
            }
            // Returns a copy, so callers cannot change the list built here.
            updated.toList()
        }
    }

    /** Повторно скачивает последний сохранённый набор geo-файлов. */
    suspend fun refresh(context: Context) = withContext(Dispatchers.IO) {
        requireInit(context)
        // Nothing stored means no service ever supplied links, so the user is told instead of a
        // silent no-op.
        if (lastAssets.isEmpty()) {
            MessageBus.post("Сервис не предоставил geo-файлы")
            return@withContext
        }
        val installed = install(context, lastAssets)
        // An empty result with no error means every file answered 304, so this is the "already
        // current" case rather than a failure.
        if (installed.isEmpty() && _state.value.lastError == null) {
            MessageBus.post("Geo-файлы уже актуальны")
        }
    }

    @Synchronized
    private fun requireInit(context: Context) { if (!initialized) init(context) }

    /**
     * The in-memory list changes even if writing to preferences throws; that error is swallowed.
     */
    private fun storeAssets(assets: List<Asset>) {
        lastAssets = assets
        runCatching {
            prefs?.edit()?.putString(KEY_LAST_ASSETS, json.encodeToString(ListSerializer(Asset.serializer()), assets))?.apply()
        }
    }

    /**
     * Missing or corrupt stored JSON gives an empty list rather than failing init.
     */
    private fun loadAssets(): List<Asset> {
        val raw = prefs?.getString(KEY_LAST_ASSETS, null) ?: return emptyList()
        return runCatching { json.decodeFromString(ListSerializer(Asset.serializer()), raw) }.getOrDefault(emptyList())
    }

    /**
     * A missing directory yields an empty list; entries are sorted by name so the order is stable
     * for the UI.
     */
    private fun scanFiles(context: Context): List<FileInfo> =
        (directory(context).listFiles() ?: emptyArray())
            .filter { it.isFile && it.name.lowercase().endsWith(".dat") }
            .map { FileInfo(it.name, it.length(), it.lastModified()) }
            .sortedBy { it.name }

    /**
     * Maps each request to one outcome: plain http links fail before any network call, 304 means
     * unchanged, and any thrown error is logged and counted as failed.
     */
    private fun downloadOne(context: Context, asset: Asset): DownloadOutcome {
        if (!asset.url.lowercase().startsWith("https://")) {
            LogBus.warn("Geo-файл ${asset.file} пропущен: нужен адрес https")
            return DownloadOutcome.FAILED
        }
        val target = File(directory(context), asset.file)
        // Identity encoding keeps Content-Length in step with the bytes written, so the progress
        // fraction stays meaningful. If-Modified-Since is sent only for a file with a non-zero
        // time, so seeded copies are always fetched in full.
        val request = Request.Builder()
            .url(asset.url)
            .header("User-Agent", "MelnoRel Connect")
            .header("Accept", "*/*")
            .header("Accept-Encoding", "identity")
            .apply { if (target.exists() && target.lastModified() > 0L) header("If-Modified-Since", httpDate(target.lastModified())) }
            .build()
        return runCatching {
            client.newCall(request).execute().use { response ->
                if (response.code == 304) return@use DownloadOutcome.UNCHANGED
                if (!response.isSuccessful) {
                    LogBus.warn("Geo-файл ${asset.file}: сервис ответил HTTP ${response.code}")
                    return@use DownloadOutcome.FAILED
                }
                val body = response.body
                // -1 when the server sends no length; progress then stays null for this file.
                val total = body.contentLength()
                // A unique temp file in cache means an interrupted download never touches the
                // target.
                val temp = File(context.cacheDir, "prime-geo-${UUID.randomUUID()}.dat")
                try {
                    body.byteStream().use { source ->
                        temp.outputStream().use { sink ->
                            val buffer = ByteArray(64 * 1024)
                            var written = 0L
                            var lastProgressTick = 0L
                            while (true) {
                                val read = source.read(buffer)
                                if (read < 0) break
                                sink.write(buffer, 0, read)
                                written += read
                                if (total > 0) {
                                    val nowTick = System.currentTimeMillis()
                                    // Progress is published at most once every 150 ms: after 3 MB
                                    // of a 12 MB body it reads 0.25.
                                    if (nowTick - lastProgressTick >= 150L) {
                                        val p = (written.toFloat() / total).coerceIn(0f, 1f)
                                        _state.value = _state.value.copy(progress = p)
                                        lastProgressTick = nowTick
                                    }
                                }
                            }
                        }
                    }
                    // A body of 1024 bytes or less is rejected before the target is touched, so
                    // the existing file stays in place.
                    if (temp.length() <= 1024L) {
                        LogBus.warn("Geo-файл ${asset.file} слишком мал - пропущен")
                        return@use DownloadOutcome.FAILED
                    }
                    // Deleted first because File.renameTo does not reliably replace an existing
                    // file.
                    runCatching { if (target.exists()) target.delete() }
                    // Если переименовать не вышло (например, другой раздел), файл копируется.
                    if (!temp.renameTo(target)) {
                        // The copy fallback writes the target straight from the temp file; a
                        // failure here is logged and reported as FAILED.
                        val copied = runCatching {
                            temp.inputStream().use { source ->
                                target.outputStream().use { sink -> source.copyTo(sink, 64 * 1024) }
                            }
                        }
                        copied.exceptionOrNull()?.let { error ->
                            LogBus.warn("Не удалось записать geo-файл ${asset.file}: ${error.message}")
                            return@use DownloadOutcome.FAILED
                        }
                    }
                    // The installed file's modification time is its local write time, which
                    // becomes the If-Modified-Since value on the next download.
                    DownloadOutcome.INSTALLED
                } finally {
                    // Runs on every path, including early returns and exceptions; after a
                    // successful rename the temp file is already gone.
                    if (temp.exists()) temp.delete()
                }
            }
        }.getOrElse { error ->
            LogBus.warn("Не удалось скачать geo-файл ${asset.file}: ${error.message ?: error.javaClass.simpleName}")
            // Errors with no message are logged by exception class name.
            DownloadOutcome.FAILED
        }
    }

    private enum class DownloadOutcome { INSTALLED, UNCHANGED, FAILED }

    /**
     * Formats an HTTP date in GMT. Locale.US keeps day and month names in English whatever the
     * device locale, and a new formatter is made on each call because SimpleDateFormat is not
     * thread-safe.
     */
    private fun httpDate(millis: Long): String {
        val fmt = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US)
        fmt.timeZone = TimeZone.getTimeZone("GMT")
        return fmt.format(Date(millis))
    }

    /**
     * Ищет ссылки на geo-файлы в заголовках с "geo" в имени и в теле ответа:
     * в JSON, в простом тексте и в base64-обёрнутых вариантах.
     * Повторы по имени файла отбрасываются.
     */
    fun detect(headers: Map<String, String>, body: String): List<Asset> {
        // seen holds lowercased names. Headers are scanned before the body, so a header link wins
        // over a body link with the same file name.
        val out = mutableListOf<Asset>()
        val seen = HashSet<String>()
        fun add(list: List<Asset>) = list.forEach { asset ->
            if (seen.add(asset.file.lowercase())) out += asset
        }
        for ((name, value) in headers) {
            val lower = name.lowercase()
            if (!lower.contains("geo")) continue
            // A header such as "X-Geoip-Url" gives hint "geoip", so a link whose path has no .dat
            // name is saved as "geoip.dat".
            val hint = when {
                lower.contains("geoip") -> "geoip"
                lower.contains("geosite") -> "geosite"
                else -> null
            }
            add(collect(value, hint))
        }
        // The body gets no hint, so a body link must carry its own .dat name unless a JSON key
        // supplies one.
        add(collect(body, null))
        return out
    }

    private fun collect(raw: String, hint: String?): List<Asset> {
        var current = raw.trim()
        // The prefix is matched case-insensitively; if decoding yields nothing, the text after
        // trimming is used as is.
        if (current.lowercase().startsWith("base64:")) {
            decodeText(current.substring("base64:".length))?.let { current = it }
        }
        val found = mutableListOf<Asset>()
        // JSON walking and URL scanning both run, so a JSON body can give the same link twice;
        // detect's seen set drops the repeat.
        jsonAssets(current)?.let(found::addAll)
        found += urlAssets(current, hint)
        // Сервис мог прислать целиком закодированный в base64 ответ.
        if (found.isEmpty() && !current.contains("://")) {
            decodeText(current)?.let { decoded ->
                jsonAssets(decoded)?.let(found::addAll)
                found += urlAssets(decoded, hint)
            }
        }
        return found
    }

    /**
     * A link whose name fails sanitize and has no hint is dropped.
     */
    private fun urlAssets(text: String, hint: String?): List<Asset> =
        urls(text).mapNotNull { url -> filename(url, hint)?.let { Asset(url, it) } }

    private fun urls(text: String): List<String> =
        URL_REGEX.findAll(text).map { it.value.trimEnd('.', ',', ';', ':', ')', ']', '}', '"', '\'') }.toList()

    /**
     * Returns null for text that does not start like JSON or parses as neither form; an object
     * parse is tried before an array parse.
     */
    private fun jsonAssets(text: String): List<Asset>? {
        val trimmed = text.trim()
        if (!trimmed.startsWith("{") && !trimmed.startsWith("[")) return null
        val out = mutableListOf<Asset>()
        val obj = runCatching { JSONObject(trimmed) }.getOrNull()
        if (obj != null) {
            walkJson(obj, null, out)
            return out
        }
        val array = runCatching { JSONArray(trimmed) }.getOrNull() ?: return null
        walkJson(array, null, out)
        return out
    }

    /**
     * Walks the JSON recursively. key is the name of the nearest enclosing field, and array items
     * inherit their parent's key.
     */
    private fun walkJson(value: Any?, key: String?, out: MutableList<Asset>) {
        when (value) {
            is JSONObject -> {
                val rawUrl = value.optString("url", "")
                if (rawUrl.lowercase().startsWith("http")) {
                    val explicit = value.optString("file", "").trim().takeIf { it.isNotEmpty() }?.let(::sanitize)
                    val geoContext = key?.lowercase()?.contains("geo") == true
                    val looksGeo = rawUrl.lowercase().contains(".dat") || geoContext
                    // Без явного file имя берётся из ссылки, если она похожа на geo-файл.
                    val fileName = explicit ?: if (looksGeo) filename(rawUrl, key) else null
                    if (fileName != null) out += Asset(rawUrl, fileName)
                }
                val keys = value.keys()
                while (keys.hasNext()) {
                    val child = keys.next()
                    // url and file were already handled above; skipping them stops the same link
                    // from being added again as a plain string.
                    if (child == "url" || child == "file") continue
                    walkJson(value.opt(child), child, out)
                }
            }
            is JSONArray -> for (i in 0 until value.length()) walkJson(value.opt(i), key, out)
            is String -> if (value.lowercase().startsWith("http")) {
                // Строка-ссылка под geo-ключом или на .dat-файл тоже считается geo-файлом.
                val interesting = key?.lowercase()?.contains("geo") == true ||
                    value.lowercase().contains(".dat")
                if (interesting) filename(value, key)?.let { out += Asset(value, it) }
            }
            else -> Unit
        }
    }

    private fun filename(url: String, hint: String?): String? {
        // URI.path already drops the query. If parsing fails or gives no path, the raw url is used
        // and cut at '?' on the next line.
        val path = runCatching { URI(url).path }.getOrNull() ?: url
        val raw = path.substringBefore('?').substringAfterLast('/')
        sanitize(raw)?.let { return it }
        if (hint.isNullOrEmpty()) return null
        val name = if (hint.lowercase().endsWith(".dat")) hint else "$hint.dat"
        return sanitize(name)
    }

    /** Чистит пришедшее имя; не даёт выйти за пределы каталога и отсекает мусор. */
    private fun sanitize(name: String): String? {
        val cleaned = name.trim().replace('/', '_').replace('\\', '_')
        // "a/b.dat" becomes "a_b.dat"; any "..", a bare ".dat" or a name without a .dat ending
        // gives null.
        if (cleaned.contains("..") || cleaned.length <= 4 || !cleaned.lowercase().endsWith(".dat")) return null
        return cleaned
    }

    /**
     * An empty decode result means no usable text, so callers keep their original input.
     */
    private fun decodeText(value: String): String? {
        val bytes = ShareLinkParser.decodeBase64(value)
        return if (bytes.isEmpty()) null else String(bytes, Charsets.UTF_8)
    }

    /**
     * Matches http and https; downloadOne later rejects the plain http ones.
     */
    private val URL_REGEX = Regex("https?://[^\\s\"'<>\\\\)\\],}]+")

    private const val KEY_LAST_ASSETS = "geo.lastAssets"
    private const val KEY_LAST_UPDATED = "geo.lastUpdatedAt"
}
