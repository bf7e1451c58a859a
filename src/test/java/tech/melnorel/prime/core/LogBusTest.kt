/*
 * Checks log redaction. Registered secrets and some hosts and addresses are masked as •••, while
 * the cases shown stay readable. Stored core lines are redacted, stripped of their date and level
 * tag, and given a level.
 */
package tech.melnorel.prime.core

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LogBusTest {
    @Test
    fun redactsSecretsProvidersAndAddresses() {
        // Registered in mixed case with a trailing dot, yet the assertion below expects lowercase
        // hosts to be masked. The secret therefore matches regardless of case and trailing dot.
        LogBus.registerSecret("Node.Example.ORG.")
        LogBus.registerSecret("google")
        try {
            assertEquals("dial ••• and ••• failed", LogBus.redact("dial x.node.example.org and node.example.org failed"))
            // A longer label that merely ends with the secret's text is left alone.
            assertEquals("mynode.example.org ok", LogBus.redact("mynode.example.org ok"))
            assertEquals("via ••• from •••", LogBus.redact("via api.provider-one.example from 203.0.113.7"))
            assertEquals("dns.google ••• 127.0.0.1 1.2.3.4.5", LogBus.redact("dns.google mail.google 127.0.0.1 1.2.3.4.5"))
        } finally {
            // Secrets are global state, so they are cleared in finally. The assertion after the
            // block proves that masking stops once they are gone.
            LogBus.clearSecrets()
        }
        assertEquals("node.example.org", LogBus.redact("node.example.org"))
    }

    @Test
    fun storedEntriesAreRedactedAndCoreLinesLevelled() {
        LogBus.clear()
        // The date and the [Warning] tag become the entry's level. The IPv4 address is masked, but
        // its port is kept.
        LogBus.ingestCoreLine("2024/01/01 [Warning] dial 198.51.100.2:443 failed")
        val entry = LogBus.snapshot().single()
        assertEquals(LogBus.LEVEL_WARNING to "dial •••:443 failed", entry.level to entry.message)

        LogBus.ingestCoreLine("2024/01/01 [Info] [1234] accepted [::1]:443")
        // A numeric bracket tag and a bracketed loopback IPv6 address both pass through unchanged.
        assertEquals("[1234] accepted [::1]:443", LogBus.snapshot().last().message)
    }
}
