/*
 * Checks the subscription link domain policy. An accepted link comes back normalized, together
 * with its lowercased host. A rejected link carries a reason text, which the tests match exactly
 * or by its prefix.
 */
package tech.melnorel.prime.core

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DomainPolicyTest {
    /**
     * The cast to Rejected makes a link that unexpectedly passes fail with a ClassCastException
     * rather than a wrong reason.
     */
    private fun reason(url: String) = (DomainPolicy.check(url) as DomainPolicy.Verdict.Rejected).reason

    @Test
    fun allowsListedDomainsAndTheirSubdomains() {
        // Per the expected value, surrounding spaces are trimmed and a link without a scheme gets
        // https.
        assertEquals(DomainPolicy.Verdict.Allowed("https://melnorel.tech/u/x", "melnorel.tech"), DomainPolicy.check(" melnorel.tech/u/x "))
        assertEquals("sub.melnorel.tech", (DomainPolicy.check("HTTP://Sub.MelnoRel.Tech/s") as DomainPolicy.Verdict.Allowed).host)
        assertEquals(true, DomainPolicy.isAllowed("https://a.vspacehub.ru/s"))
    }

    @Test
    fun rejectsWithTheReason() {
        // A listed domain that is only part of a longer host, whether glued to a prefix or
        // followed by other labels, must still be refused.
        assertEquals(true, reason("https://evilmelnorel.tech/x").startsWith("Домен не разрешён"))
        assertEquals(true, reason("https://melnorel.tech.evil.example/x").startsWith("Домен не разрешён"))
        assertEquals("Поддерживаются только ссылки http(s)", reason("ftp://melnorel.tech/x"))
        assertEquals("Ссылка на подписку пустая", reason("  "))
        assertEquals("Не удалось разобрать ссылку на подписку", reason("https://melnorel.tech/a b"))
        assertEquals("В ссылке нет домена", reason("https:///path"))
    }
}
