package tech.melnorel.prime.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import tech.melnorel.prime.data.model.PrimeSettings

/**
 * The name picks the backing file, so changing it leaves saved settings behind. The delegate
 * shares one instance per process.
 */
internal val Context.primePreferences: DataStore<Preferences> by preferencesDataStore(
    name = "prime_settings",
)

/**
 * In-memory settings cache + persistence via Preferences DataStore.
 *
 * ## Usage
 * Read from any thread via [current] (non-blocking, returns last loaded snapshot).
 * Observe reactively via [settings] StateFlow.
 * To wait for the first disk read, call [await] inside a coroutine.
 *
 * Initialize once with:
 * ```kotlin
 * SettingsStore.init(context)
 * ```
 */
object SettingsStore {

    private var initialized = false
    private lateinit var dataStore: DataStore<Preferences>
    private val KEY = stringPreferencesKey("settings_json")
    private val json = Json {
        // Unknown keys are skipped and defaults are written, so every field is persisted and extra
        // fields do not break decoding.
        ignoreUnknownKeys = true
        encodeDefaults = true
        prettyPrint = true
    }

    /** Background scope for fire-and-forget write methods. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val _settings = MutableStateFlow(PrimeSettings())

    /** Reactive flow — emits whenever the in-memory settings snapshot changes. */
    val settings: StateFlow<PrimeSettings> = _settings.asStateFlow()

    /** Best-effort snapshot. Available after [init]; returns [PrimeSettings] defaults until first disk read. */
    val current: PrimeSettings get() = _settings.value

    private val _loaded = MutableStateFlow(false)

    /** Set to true after the first disk read completes (success or fallback to defaults). */
    val loaded: StateFlow<Boolean> = _loaded.asStateFlow()

    /**
     * Suspend until the first disk read completes, then return the loaded settings.
     */
    suspend fun await(): PrimeSettings {
        // Suspends until the first emission; without init it never returns.
        _loaded.first { it }
        return _settings.value
    }

    /**
     * Initializes the store by reading settings from DataStore on the IO dispatcher.
     * Idempotent — subsequent calls are no-ops.
     */
    fun init(context: Context) {
        if (initialized) return
        initialized = true
        // The singleton keeps the application context rather than the caller's context.
        dataStore = context.applicationContext.primePreferences
        scope.launch {
            // Collects for the life of the scope, so every write made through update also reaches
            // this collector and replaces the snapshot here.
            dataStore.data.collect { prefs ->
                val raw = prefs[KEY]
                _settings.value = if (raw.isNullOrBlank()) {
                    PrimeSettings()
                } else {
                    // Stored JSON that fails to decode yields defaults, so loading never fails.
                    runCatching { json.decodeFromString<PrimeSettings>(raw) }
                        .getOrElse { PrimeSettings() }
                }
                // Set even on the fallback path, so await does not hang on bad data.
                _loaded.value = true
            }
        }
    }

    /**
     * Read → transform → write settings atomically.
     */
    suspend fun update(transform: (PrimeSettings) -> PrimeSettings) {
        // Requires init first, since dataStore is lateinit.
        dataStore.edit { prefs ->
            val current = prefs[KEY]?.let {
                // Stored JSON that fails to decode counts as defaults, so the transform runs on
                // defaults and its result overwrites that value.
                runCatching { json.decodeFromString<PrimeSettings>(it) }.getOrNull()
            } ?: PrimeSettings()
            prefs[KEY] = json.encodeToString(transform(current))
        }
    }

    /** Fire-and-forget variant of [update] for call sites that cannot suspend. */
    fun updateAsync(transform: (PrimeSettings) -> PrimeSettings) {
        scope.launch { update(transform) }
    }

    /** Fire-and-forget full reset to [PrimeSettings] defaults. */
    fun resetAsync() {
        scope.launch {
            update { PrimeSettings() }
        }
    }

    /** Suspend until settings are wiped from disk, then reset the in-memory snapshot to defaults. */
    suspend fun clear() {
        dataStore.edit { it.clear() }
        // The collector also emits defaults once the key is gone.
        _settings.value = PrimeSettings()
    }
}
