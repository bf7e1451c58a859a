/*
 * Shows a one-line edit dialog whose text lives only while the dialog is in composition. The
 * dialog never hides itself: save and cancel both leave closing to the caller, through onConfirm
 * or onDismiss.
 */
package tech.melnorel.prime.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

/** Edits one line of text, starting from [value]; "Сохранить" hands the trimmed text to [onConfirm]. */
@Composable
fun TextInputDialog(
    title: String,
    value: String,
    placeholder: String,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    // remember has no key, so a new value passed while the dialog is open does not reset the text
    // being edited.
    var text by remember { mutableStateOf(value) }
    // Save is disabled while the text is empty or only spaces, so onConfirm never gets an empty
    // string after trim.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            OutlinedTextField(
                value = text,
                onValueChange = { text = it },
                placeholder = { Text(placeholder) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().tvTextFieldNav(),
            )
        },
        confirmButton = {
            TextButton(onClick = { onConfirm(text.trim()) }, enabled = text.isNotBlank()) { Text("Сохранить") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
    )
}
