/*
 * Keeps one PrimeData document, made of subscriptions, profiles and an active profile id, in
 * memory as a StateFlow and mirrors it to a JSON file in app-private storage. init must run first:
 * it fixes the file path and launches a background reload that cleans the parsed document and only
 * then sets loaded, which await suspends on. Every mutation hands a pure transform to update,
 * which holds the same Mutex as reload, publishes the result and then writes it to disk through a
 * temp file. Helpers that remove profiles also re-pick the active id, so it points at a remaining
 * profile or is null when none remain.
 */
package tech.melnorel.prime.data

import android.content.Context
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import tech.melnorel.prime.data.model.PrimeData
import tech.melnorel.prime.data.model.Profile
import tech.melnorel.prime.data.model.Subscription

/**
 * Single source of truth for Prime's subscriptions and profiles.
 *
 * One JSON document on internal storage, observed as a StateFlow and mutated
 * under a Mutex.
 */
object PrimeStore {

    /**
     * ignoreUnknownKeys lets files with extra fields still decode, and encodeDefaults writes
     * default-valued fields so saved and exported text carries every field.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        prettyPrint = true
    }

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope and every later updateAsync
     * call, and IO suits the blocking file reads and writes.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Shared by reload and update, so each transform runs on the result of the previous one and
     * never interleaves with the initial read.
     */
    private val mutex = Mutex()

    /**
     * Assigned only in init, so reload or update before init throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var file: File

    private val _data = MutableStateFlow(PrimeData())
    val data: StateFlow<PrimeData> = _data.asStateFlow()

    private val _loaded = MutableStateFlow(false)
    val loaded: StateFlow<Boolean> = _loaded.asStateFlow()

    /**
     * Makes repeated init calls no-ops, so the file is read at most once.
     */
    private var initialized = false

    val current: PrimeData get() = _data.value

    /** Suspends until the on-disk document has been read (happens once at startup). */
    suspend fun await(): PrimeData {
        // first returns as soon as loaded is true, so this returns immediately after startup and
        // suspends only before the first reload finishes.
        _loaded.first { it }
        return _data.value
    }

    fun init(context: Context) {
        if (initialized) return
        initialized = true
        file = File(context.applicationContext.filesDir, "prime-data.json")
        scope.launch {
            reload()
            // Set after reload returns, so await callers never see the empty placeholder document.
            _loaded.value = true
        }
    }

    private suspend fun reload() = mutex.withLock {
        // A missing file, an unreadable file or invalid JSON all fall back to an empty PrimeData
        // rather than failing startup.
        val parsed = runCatching {
            if (file.exists()) json.decodeFromString<PrimeData>(file.readText()) else PrimeData()
        }.getOrDefault(PrimeData())

        // Drop duplicate ids and an active profile id that no longer exists.
        val subs = parsed.subscriptions.distinctBy { it.id }
        val profiles = parsed.profiles.distinctBy { it.id }
        // An active id of "b" with profiles a and c becomes null.
        val active = parsed.activeProfileId?.takeIf { id -> profiles.any { it.id == id } }
        _data.value = parsed.copy(subscriptions = subs, profiles = profiles, activeProfileId = active)
    }

    private suspend fun persist(value: PrimeData) {
        // The full text goes to a sibling .tmp file before the existing file is deleted and the
        // temp renamed into place. runCatching swallows any failure, so memory stays updated even
        // if the disk write does not.
        val tmp = File(file.parentFile, "${file.name}.tmp")
        runCatching {
            tmp.writeText(json.encodeToString(value))
            if (file.exists()) file.delete()
            tmp.renameTo(file)
        }
    }

    /** Applies a transform and persists. All multi-step mutations go through here. */
    suspend fun update(transform: (PrimeData) -> PrimeData) = mutex.withLock {
        // Reading _data inside the lock means two concurrent setPing calls both land instead of
        // one overwriting the other.
        val next = transform(_data.value)
        _data.value = next
        persist(next)
    }

    /**
     * Fire-and-forget for non-suspending callers; it returns before the transform runs or the file
     * is written.
     */
    fun updateAsync(transform: (PrimeData) -> PrimeData) {
        scope.launch { update(transform) }
    }

    fun newId(): String = UUID.randomUUID().toString()

    // ---- profile mutations -------------------------------------------------

    suspend fun addProfiles(profiles: List<Profile>, subscriptionId: String? = null) {
        // An empty batch skips update, so no write happens.
        if (profiles.isEmpty()) return
        update { data ->
            val fresh = profiles
                .filterNot { candidate ->
                    val cand = candidate.copy(subscriptionId = candidate.subscriptionId ?: subscriptionId)
                    // When both sides have blank json, a candidate counts as a duplicate only on
                    // equal link and subscription id. Otherwise it needs non-blank json equal to
                    // the existing profile's json, so a blank candidate never matches a profile
                    // that has json.
                    data.profiles.any { existing ->
                        if (cand.json.isBlank() && existing.json.isBlank()) {
                            existing.link == cand.link && existing.subscriptionId == cand.subscriptionId
                        } else {
                            cand.json.isNotBlank() && existing.json == cand.json
                        }
                    }
                }
                .map { it.copy(subscriptionId = it.subscriptionId ?: subscriptionId) }
            // New profiles are appended after existing ones, keeping their order.
            val newProfiles = data.profiles + fresh
            // Adopt the first imported profile when nothing is active yet.
            data.copy(
                profiles = newProfiles,
                activeProfileId = data.activeProfileId ?: fresh.firstOrNull()?.id
            )
        }
    }

    suspend fun selectProfile(profileId: String) = update { it.copy(activeProfileId = profileId) }

    suspend fun deleteProfile(profileId: String) {
        update { data ->
            val remaining = data.profiles.filterNot { it.id == profileId }
            // Deleting the active profile from [a, b, c] makes a active, or b if a was the one
            // deleted.
            val active = data.activeProfileId?.takeIf { id -> remaining.any { it.id == id } }
                ?: remaining.firstOrNull()?.id
            data.copy(profiles = remaining, activeProfileId = active)
        }
    }

    suspend fun setPing(profileId: String, pingMs: Long) {
        update { data ->
            data.copy(profiles = data.profiles.map {
                // The timestamp is taken inside the locked transform, at the moment the ping is
                // stored.
                if (it.id == profileId) it.copy(pingMs = pingMs, pingAt = System.currentTimeMillis()) else it
            })
        }
    }

    suspend fun setSpeed(profileId: String, mbps: Double) {
        update { data ->
            data.copy(profiles = data.profiles.map {
                if (it.id == profileId) it.copy(speedMbps = mbps, speedAt = System.currentTimeMillis()) else it
            })
        }
    }

    suspend fun renameProfile(profileId: String, name: String) {
        update { data ->
            data.copy(profiles = data.profiles.map {
                if (it.id == profileId) it.copy(name = name) else it
            })
        }
    }

    // ---- subscription mutations --------------------------------------------

    suspend fun addSubscription(name: String, url: String): Subscription {
        val subscription = Subscription(newId(), name, url, createdAt = System.currentTimeMillis())
        // Only the subscription is added; its profiles arrive later through addProfiles or
        // replaceSubscriptionProfiles.
        update { it.copy(subscriptions = it.subscriptions + subscription) }
        return subscription
    }

    suspend fun updateSubscription(id: String, transform: (Subscription) -> Subscription) {
        update { data ->
            data.copy(subscriptions = data.subscriptions.map {
                // An id that matches nothing leaves the list unchanged, but the document is still
                // written.
                if (it.id == id) transform(it) else it
            })
        }
    }

    /** Replace a subscription's profile batch atomically. */
    suspend fun replaceSubscriptionProfiles(subscriptionId: String, profiles: List<Profile>) {
        update { data ->
            val activeId = data.activeProfileId
            // The link is captured before the batch is removed, so the selection can follow a
            // profile that comes back under a new id.
            val activeLink = data.profiles.firstOrNull { it.id == activeId }?.link
            val kept = data.profiles.filterNot { it.subscriptionId == subscriptionId }
            val merged = kept + profiles
            // Keep the active selection by id, then by identical link, and
            // otherwise fall back to the first profile that is still here.
            val active = merged.firstOrNull { it.id == activeId }
                ?: activeLink?.let { link -> merged.firstOrNull { it.link == link } }
                ?: merged.firstOrNull()
            // Active old id x with link L, replaced by a batch holding y with link L, makes y
            // active.
            data.copy(profiles = merged, activeProfileId = active?.id)
        }
    }

    suspend fun deleteSubscription(id: String) {
        update { data ->
            val profiles = data.profiles.filterNot { it.subscriptionId == id }
            // Applied to the filtered profile list, so an active profile from the deleted
            // subscription gives way to the first remaining profile.
            val activeId = data.activeProfileId?.takeIf { aid -> profiles.any { it.id == aid } }
                ?: profiles.firstOrNull()?.id
            data.copy(
                subscriptions = data.subscriptions.filterNot { it.id == id },
                profiles = profiles,
                activeProfileId = activeId
            )
        }
    }

    // ---- import / export ---------------------------------------------------

    fun importDocument(raw: String): PrimeData? =
        runCatching { json.decodeFromString<PrimeData>(raw) }.getOrNull()

    /**
     * Encodes the in-memory value, which can be ahead of the file when a write failed.
     */
    fun exportDocument(): String = json.encodeToString(_data.value)

    /**
     * Stores the value as given, without the duplicate and active-id cleanup that reload applies.
     */
    suspend fun replaceAll(value: PrimeData) = update { value }

    /** Remove profiles belonging to subscriptions that are disabled. */
    suspend fun pruneDisabled() {
        update { data ->
            val disabled = data.subscriptions.filterNot { it.enabled }.map { it.id }.toSet()
            val profiles = data.profiles.filterNot { it.subscriptionId in disabled }
            // A surviving active id is kept; otherwise the first remaining profile is used, or null
            // when none remain.
            val activeId = data.activeProfileId?.takeIf { aid -> profiles.any { it.id == aid } }
                ?: profiles.firstOrNull()?.id
            data.copy(profiles = profiles, activeProfileId = activeId)
        }
    }
}
