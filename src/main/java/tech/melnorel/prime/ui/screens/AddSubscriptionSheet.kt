/*
 * Reads the clipboard and offers a bottom sheet of ways to add a subscription. readClipboardText
 * pulls the first clip as trimmed text. readClipboardLink narrows that text to its first non-blank
 * line and keeps it only when DomainPolicy returns Allowed. The caller passes the result into
 * AddSubscriptionSheet as clipboardLink, which decides both whether the clipboard row can be
 * clicked and which hint the manual row shows.
 */
package tech.melnorel.prime.ui.screens

import android.content.Context
import android.content.ClipboardManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentPaste
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.QrCodeScanner
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import tech.melnorel.prime.core.DomainPolicy
import tech.melnorel.prime.ui.components.LocalIsTv
import tech.melnorel.prime.ui.components.NavRow
import tech.melnorel.prime.ui.components.PrimeLogo
import tech.melnorel.prime.ui.components.RowDivider

/** Read the clipboard's first text clip, trimmed; null if empty/blank. */
fun readClipboardText(context: Context): String? {
    // The as? cast gives null rather than throwing when the service is absent or is not a
    // ClipboardManager, so callers see the same null as for an empty clipboard.
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
        ?: return null
    val clip = clipboard.primaryClip ?: return null
    // getItemAt(0) needs at least one item, so an empty clip must stop here.
    if (clip.itemCount == 0) return null
    // coerceToText also turns non-text clips such as URIs into text. Trimming turns "  abc\n" into
    // "abc", and whitespace-only text becomes null through takeIf.
    return clip.getItemAt(0)?.coerceToText(context)?.toString()?.trim()?.takeIf { it.isNotBlank() }
}

/**
 * A subscription link on the clipboard — the first non-blank line, but ONLY if it passes
 * [DomainPolicy]. Returns the allow-listed URL or null.
 */
fun readClipboardLink(context: Context): String? {
    val text = readClipboardText(context) ?: return null
    val firstLine = text.lineSequence().map { it.trim() }.firstOrNull { it.isNotBlank() } ?: return null
    // The value returned is the url carried by the Allowed verdict, not firstLine itself. Any
    // other verdict makes the safe cast yield null.
    return (DomainPolicy.check(firstLine) as? DomainPolicy.Verdict.Allowed)?.url
}

/**
 * "Add subscription" method picker: QR / Clipboard / Manual via ModalBottomSheet.
 * QR is hidden on TV. If [clipboardLink] is null (nothing valid copied), the clipboard row is
 * still shown but has no click action.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddSubscriptionSheet(
    clipboardLink: String?,
    onDismiss: () -> Unit,
    onQr: () -> Unit,
    onClipboard: (String) -> Unit,
    onManual: () -> Unit,
) {
    val clipboardAction: (() -> Unit)? = if (clipboardLink != null) {
        // Keying remember on both the callback and the link rebuilds the lambda only when either
        // changes, so recompositions with the same inputs hand NavRow the same instance.
        remember(onClipboard, clipboardLink) { { onClipboard(clipboardLink) } }
    } else {
        null
    }
    val isTv = LocalIsTv
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = MaterialTheme.colorScheme.surfaceContainerLow) {
        Column(modifier = Modifier.fillMaxWidth().padding(bottom = 18.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            PrimeLogo(modifier = Modifier.padding(horizontal = 20.dp, vertical = 6.dp), markSize = 26.dp, fontSize = 17.sp)
            Spacer(Modifier.height(12.dp))
            Text("Добавить подписку", modifier = Modifier.padding(horizontal = 20.dp), style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(4.dp))
            Text("Выберите способ добавления", modifier = Modifier.padding(horizontal = 20.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.height(14.dp))

            // On TV the QR row and its divider are skipped, which makes the clipboard row's
            // divider the first one.
            if (!isTv) {
                RowDivider()
                NavRow("QR-код", value = "Наведите камеру на QR-код подписки", icon = Icons.Outlined.QrCodeScanner, onClick = onQr)
            }
            RowDivider()
            NavRow(
                "Из буфера обмена",
                value = clipboardLink ?: "В буфере нет ссылки сервиса",
                icon = Icons.Outlined.ContentPaste,
                onClick = clipboardAction,
            )
            RowDivider()
            // Manual entry is clickable in every case. Only its hint changes: it says the
            // clipboard link will be placed in the field when one exists.
            NavRow(
                "Ввести вручную",
                value = if (clipboardLink != null) "Ссылка из буфера подставится в поле" else "Вставьте или напечатайте ссылку",
                icon = Icons.Outlined.Edit,
                onClick = onManual,
            )
        }
    }
}
