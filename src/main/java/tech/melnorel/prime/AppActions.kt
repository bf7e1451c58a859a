/*
 * Sorts incoming text into three outcomes: an http(s) address without '@' that DomainPolicy allows
 * becomes a subscription, a supported share link becomes one Profile in PrimeStore, and anything
 * else is answered with a reason. Intent handling on the caller's thread only unwraps and trims
 * input. Classification and storage run later on the IO scope, after SettingsStore.await returns.
 * Every branch reports its result through MessageBus, so callers learn outcomes only by collecting
 * those messages.
 */
package tech.melnorel.prime

import android.content.Context
import android.content.Intent
import android.net.Uri
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import tech.melnorel.prime.core.DomainPolicy
import tech.melnorel.prime.core.LogBus
import tech.melnorel.prime.core.ShareLinkParser
import tech.melnorel.prime.data.PrimeStore
import tech.melnorel.prime.data.SettingsStore
import tech.melnorel.prime.data.SubscriptionRepository
import tech.melnorel.prime.data.model.NodeNaming
import tech.melnorel.prime.data.model.Profile

/**
 * Handles incoming VIEW/SEND intents and imports subscriptions, share links and advanced
 * JSON profiles on an app-wide background [scope].
 */
object AppActions {
    /**
     * SupervisorJob keeps one failed import from cancelling the scope, so later launches still
     * run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val bareHostPort = Regex("""^https?://[^/?#@]+:\d+/?(#.*)?$""", RegexOption.IGNORE_CASE)

    fun handleIntent(context: Context, intent: Intent?) {
        if (intent == null) return
        when (intent.action) {
            // The application context is passed because the launched work can outlive the calling
            // component.
            Intent.ACTION_VIEW -> handleUri(context.applicationContext, intent.data)
            // Shared text is trimmed and skipped when empty; any other action is ignored.
            Intent.ACTION_SEND -> intent.getStringExtra(Intent.EXTRA_TEXT)?.trim()?.takeIf { it.isNotEmpty() }
                ?.let { handleText(context.applicationContext, it) }
        }
    }

    private fun handleUri(context: Context, uri: Uri?) {
        if (uri == null) return
        // Our own deep links may carry the actual subscription or link as a query parameter.
        if (uri.scheme.equals("prime", ignoreCase = true)) {
            val embedded = uri.getQueryParameter("url")
                ?: uri.getQueryParameter("link")
                ?: uri.getQueryParameter("sub")
                ?: uri.getQueryParameter("install-sub")
            // A prime URI with none of these parameters, or only a blank one, imports nothing.
            if (!embedded.isNullOrBlank()) handleText(context, embedded)
            return
        }
        // Any other URI is handed as-is to the import pipeline.
        handleText(context, uri.toString())
    }

    fun handleText(context: Context, rawText: String) {
        // Only the first non-blank line is imported, trimmed; input with no such line returns
        // before anything is launched.
        val text = rawText.lineSequence().map { it.trim() }.firstOrNull { it.isNotBlank() } ?: return
        scope.launch {
            val settings = SettingsStore.await()
            val isWebUrl = text.substringBefore("://", "").lowercase() in setOf("http", "https")
            val isHttpSubscription = isWebUrl && text.none { ch -> ch == '@' } && DomainPolicy.isAllowed(text)
            // A web URL is a proxy link only with credentials or as a bare host:port; any other one
            // is a subscription address, and a rejected one falls through to the reason below.
            val isProxyLink = !isWebUrl || '@' in text || bareHostPort.matches(text)
            if (isHttpSubscription) {
                SubscriptionRepository.add(context, text, null, settings).onSuccess { added ->
                    val count = PrimeStore.current.profilesOf(added.id).size
                    MessageBus.post("Подписка ${Brand.SERVICE_NAME} добавлена ($count локаций)")
                }.onFailure { error ->
                    MessageBus.post(error.message ?: "Не удалось добавить подписку")
                }
            } else if (isProxyLink && ShareLinkParser.isSupported(text)) {
                // A parse exception becomes null, so a malformed link gets a message instead of
                // failing the coroutine.
                val node = runCatching { ShareLinkParser.parse(text, settings.allowInsecure) }.getOrNull()
                if (node == null) {
                    MessageBus.post("Не удалось разобрать ссылку")
                } else {
                    PrimeStore.addProfiles(listOf(Profile(
                        id = PrimeStore.newId(),
                        name = node.name,
                        link = text,
                        protocol = node.protocol,
                        address = node.address,
                        port = node.port,
                        addedAt = System.currentTimeMillis()
                    )))
                    MessageBus.post("Локация «${NodeNaming.labelOf(node.name)}» добавлена")
                }
            } else {
                // Only a Rejected verdict supplies its own reason; any other verdict falls back to
                // the generic message.
                val reason = (DomainPolicy.check(text) as? DomainPolicy.Verdict.Rejected)?.reason ?: "Нечего импортировать"
                LogBus.warn(reason)
                MessageBus.post(reason)
            }
        }
    }

    /**
     * The json is stored as given, without parsing, and a blank name gets a default label.
     */
    fun addAdvancedJson(json: String, name: String) {
        scope.launch {
            PrimeStore.addProfiles(listOf(Profile(
                id = PrimeStore.newId(),
                name = name.ifBlank { "Расширенный профиль" },
                json = json,
                protocol = "json",
                address = "advanced",
                addedAt = System.currentTimeMillis()
            )))
            MessageBus.post("Расширенный профиль сохранён")
        }
    }
}
