package tech.melnorel.prime.core

import java.net.URI

/**
 * Белый список доменов подписок.
 */
object DomainPolicy {

    /** Разрешённые домены (сравнение - по очищенному хосту; поддомены тоже подходят). */
    val allowedDomains: List<String> = listOf(
        "melnorel.tech",
        "vspacehub.ru",
        "",
    )

    /** Название источника подписок для сообщения об ошибке. */
    val allowedPatterns: String = "сервис MELNOREL Prime"

    sealed interface Verdict {
        /** [host] - очищенный хост из [url]. */
        data class Allowed(val url: String, val host: String) : Verdict
        data class Rejected(val reason: String) : Verdict
    }

    /** Если пользователь ввёл "melnorel.tech/u/xxx" без схемы - считаем это https. */
    fun normalize(rawUrl: String): String {
        val trimmed = rawUrl.trim()
        return when {
            trimmed.isEmpty() -> trimmed
            trimmed.startsWith("http://", ignoreCase = true) -> trimmed
            trimmed.startsWith("https://", ignoreCase = true) -> trimmed
            trimmed.contains("://") -> trimmed // неподдерживаемая схема - проверку сделает check()
            else -> "https://$trimmed"
        }
    }

    /** Извлекает очищенный хост из подписки (если URI не разобрался, null). */
    fun hostOf(rawUrl: String): String? {
        val normalized = normalize(rawUrl)
        return runCatching {
            URI(normalized).host
                ?.lowercase()
                ?.trim()
        }.getOrNull()
    }

    fun isAllowed(rawUrl: String): Boolean = check(rawUrl) is Verdict.Allowed

    fun check(rawUrl: String): Verdict {
        val normalized = normalize(rawUrl)
        if (normalized.isBlank()) {
            return Verdict.Rejected("Ссылка на подписку пустая")
        }
        val uri = try {
            URI(normalized)
        } catch (t: Throwable) {
            return Verdict.Rejected("Не удалось разобрать ссылку на подписку")
        }
        val scheme = uri.scheme?.lowercase()
        if (scheme != "http" && scheme != "https") {
            return Verdict.Rejected("Поддерживаются только ссылки http(s)")
        }
        val host = uri.host?.lowercase()?.trim()
            ?: return Verdict.Rejected("В ссылке нет домена")
        val ok = allowedDomains.any { it.isNotBlank() && (host == it || host.endsWith(".$it")) }
        return if (ok) {
            Verdict.Allowed(url = normalized, host = host)
        } else {
            Verdict.Rejected(
                "Домен не разрешён. Prime принимает подписки только от $allowedPatterns.",
            )
        }
    }
}
