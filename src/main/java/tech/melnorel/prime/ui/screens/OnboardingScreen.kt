/*
 * Shows the first-launch screen and routes every way of adding a subscription into
 * PrimeViewModel.addSubscription. The main button reads the clipboard and opens a choice sheet.
 * From the sheet the user can add the clipboard link directly, open the full-screen QR scanner, or
 * open a manual-entry dialog prefilled with that link. Scanner results go through acceptQr, which
 * checks them with DomainPolicy before adding. Plain remembered flags in the composable decide
 * which of the sheet, dialog or scanner is visible.
 */
package tech.melnorel.prime.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import tech.melnorel.prime.MessageBus
import tech.melnorel.prime.core.DomainPolicy
import tech.melnorel.prime.ui.PrimeViewModel
import tech.melnorel.prime.ui.components.PrimeLogo
import tech.melnorel.prime.ui.scanner.QrScannerScreen

/**
 * First-launch screen. A subscription can be added from the clipboard,
 * by scanning a QR code or by entering the link manually.
 */
@Composable
fun OnboardingScreen(vm: PrimeViewModel) {
    val context = LocalContext.current

    // Each flag switches one overlay on or off; callbacks below set them, and the next
    // recomposition shows the matching UI.
    var showSheet by remember { mutableStateOf(false) }
    var showManual by remember { mutableStateOf(false) }
    var showScanner by remember { mutableStateOf(false) }
    // Holds the starting text for the manual dialog, copied from clipboardLink when the dialog
    // opens.
    var manualValue by remember { mutableStateOf("") }

    // Null when the clipboard held nothing usable at the last button press; the sheet receives it
    // as is.
    var clipboardLink by remember { mutableStateOf<String?>(null) }

    // While scanning, the scanner takes over the whole screen; closing it or getting a result
    // clears the flag and brings the onboarding layout back.
    if (showScanner) {
        QrScannerScreen(
            onResult = { raw ->
                showScanner = false
                acceptQr(vm, raw)
            },
            onClose = { showScanner = false },
            prompt = "Наведите камеру на QR-код подписки",
        )
        // The early return skips composing the column, sheet and dialog, so none of them can show
        // on top of the camera.
        return
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 28.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        PrimeLogo(markSize = 52.dp, fontSize = 30.sp)

        Spacer(Modifier.height(40.dp))

        Text("Добро пожаловать", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(10.dp))
        Text(
            "Подключите свою подписку MELNOREL Prime, чтобы получить доступ к локациям.",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )

        Spacer(Modifier.height(36.dp))

        Button(
            onClick = {
                clipboardLink = readClipboardLink(context)
                showSheet = true
            },
            shape = RoundedCornerShape(18.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = MaterialTheme.colorScheme.primary,
                contentColor = MaterialTheme.colorScheme.onPrimary,
            ),
            modifier = Modifier.fillMaxWidth().height(58.dp),
        ) {
            Text("Добавить подписку", fontWeight = FontWeight.SemiBold)
        }

        Spacer(Modifier.height(18.dp))
        Text(
            "Ссылку выдаёт сервис MELNOREL Prime. " +
                "Другие адреса не принимаются.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
    }

    // Every sheet action first hides the sheet, so at most one of sheet, dialog or scanner is
    // requested at a time.
    if (showSheet) {
        AddSubscriptionSheet(
            clipboardLink = clipboardLink,
            onDismiss = { showSheet = false },
            onQr = {
                showSheet = false
                showScanner = true
            },
            onClipboard = { link ->
                showSheet = false
                vm.addSubscription(link, null)
            },
            onManual = {
                showSheet = false
                manualValue = clipboardLink ?: ""
                showManual = true
            },
        )
    }

    // A failed add leaves the dialog open with the user's text, so they can correct it and try
    // again.
    if (showManual) {
        AddSubscriptionDialog(
            initialUrl = manualValue,
            onDismiss = { showManual = false },
            onAdd = { url ->
                // The dialog closes only once the subscription was added.
                vm.addSubscription(url, null) { added -> if (added) showManual = false }
            },
        )
    }
}

/** Accepts only official MELNOREL Prime subscription URLs read from a QR code. */
private fun acceptQr(vm: PrimeViewModel, contents: String) {
    // Scanned text may carry surrounding whitespace; blank results are dropped without any
    // message.
    val link = contents.trim()
    if (link.isEmpty()) return
    // Only an Allowed verdict adds a subscription, and it uses the URL carried by the verdict, not
    // the raw text; any other verdict just posts a user-facing message.
    when (val v = DomainPolicy.check(link)) {
        is DomainPolicy.Verdict.Allowed -> vm.addSubscription(v.url, null)
        else -> MessageBus.post(
            "QR-код не содержит ссылку MELNOREL Prime",
        )
    }
}
