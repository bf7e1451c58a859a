/*
 * Builds the settings-style rows shared by the screens: a switch row, a pick-one row backed by a
 * dialog of radio options, and a navigation row. All three pass their title, optional second line
 * and icon to the private RowFrame, which lays them out and then runs the row's trailing slot in a
 * RowScope. Each caller also supplies the modifier that makes the whole row interactive, or a
 * plain Modifier when it is not, so the inner Switch, radio buttons and arrow never take taps
 * themselves. Trailing values go through ValueText.
 */
package tech.melnorel.prime.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.UnfoldMore
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/** A row with a switch; the whole row toggles it, so on TV the row is the single focus stop. */
@Composable
fun SwitchRow(
    title: String,
    subtitle: String? = null,
    checked: Boolean,
    icon: ImageVector? = null,
    onCheckedChange: (Boolean) -> Unit,
) {
    RowFrame(
        title, subtitle, icon,
        Modifier.tvFocusRing(RowShape).toggleable(checked, role = Role.Switch, onValueChange = onCheckedChange),
    ) {
        // With onCheckedChange = null the Switch only shows state; the row's toggleable modifier
        // already carries the switch role and does the toggling, so one tap is handled once.
        Switch(checked = checked, onCheckedChange = null)
    }
}

/** Shows the current option of [options]; a tap opens the list and a different pick goes to [onSelected]. */
@Composable
fun SelectRow(
    title: String,
    options: List<String>,
    selected: String,
    note: String? = null,
    icon: ImageVector? = null,
    onSelected: (String) -> Unit,
) {
    // Whether the options dialog is showing; held with remember, so it does not survive a
    // configuration change.
    var open by remember { mutableStateOf(false) }
    RowFrame(
        title, note, icon,
        Modifier.tvFocusRing(RowShape).clickable(role = Role.DropdownList) { open = true },
    ) {
        // The value box and RowFrame's title column both have weight 1f; fill = false lets a short
        // value take less than its share, while a long one wraps or ellipsizes within it.
        Box(Modifier.weight(1f, fill = false)) { ValueText(selected, MaterialTheme.colorScheme.primary) }
        Icon(Icons.Outlined.UnfoldMore, null, Modifier.size(18.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
    }
    // Returning here skips the dialog while it is closed; the row above is still drawn on every
    // pass.
    if (!open) return
    AlertDialog(
        onDismissRequest = { open = false },
        title = { Text(title) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // Options are matched to selected by string equality, so duplicate strings in
                // options all show as checked.
                options.forEach { option ->
                    Row(
                        Modifier.fillMaxWidth()
                            .tvFocusRing(RowShape)
                            .selectable(option == selected, role = Role.RadioButton) {
                                // Any pick closes the dialog, but re-picking the current option
                                // does not call onSelected.
                                open = false
                                if (option != selected) onSelected(option)
                            }
                            .padding(vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Display-only radio; the row's selectable modifier owns the tap and the
                        // radio role.
                        RadioButton(selected = option == selected, onClick = null)
                        Spacer(Modifier.width(12.dp))
                        Text(option, style = MaterialTheme.typography.bodyLarge)
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = { open = false }) { Text("Отмена") } },
    )
}

/** A row that opens something on tap; with no [onClick] it is plain text. [value] shows at the end. */
@Composable
fun NavRow(
    title: String,
    value: String? = null,
    subtitle: String? = null,
    icon: ImageVector? = null,
    onClick: (() -> Unit)? = null,
) {
    val modifier = if (onClick != null) Modifier.tvFocusRing(RowShape).clickable(onClick = onClick) else Modifier
    RowFrame(title, subtitle, icon, modifier) {
        if (value != null) {
            Box(Modifier.weight(1f, fill = false)) { ValueText(value, MaterialTheme.colorScheme.onSurfaceVariant) }
        }
        if (onClick != null) {
            Icon(
                Icons.AutoMirrored.Outlined.KeyboardArrowRight,
                null,
                Modifier.size(20.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * One shape for every interactive row here, including the dialog's option rows, passed to
 * tvFocusRing.
 */
private val RowShape = RoundedCornerShape(12.dp)

/** Icon, title over an optional second line, then the row's own trailing part. */
@Composable
private fun RowFrame(
    title: String,
    subtitle: String?,
    icon: ImageVector?,
    modifier: Modifier,
    trailing: @Composable RowScope.() -> Unit,
) {
    // The caller's modifier sits after fillMaxWidth and before padding, so its click area and
    // tvFocusRing cover the full row including the padding.
    Row(
        Modifier.fillMaxWidth().then(modifier).padding(horizontal = 16.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon and its gap are dropped together, so without an icon the text starts at the 16
        // dp padding.
        if (icon != null) {
            Icon(icon, null, Modifier.size(22.dp), tint = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.width(14.dp))
        }
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.bodyLarge, color = MaterialTheme.colorScheme.onSurface)
            if (subtitle != null) {
                Text(
                    subtitle,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        // The fixed 12 dp gap keeps trailing content off the title column even when both are wide.
        Spacer(Modifier.width(12.dp))
        trailing()
    }
}

/**
 * Trailing value text; SelectRow passes the primary color, NavRow onSurfaceVariant. End alignment
 * keeps wrapped lines flush against the trailing edge.
 */
@Composable
private fun ValueText(text: String, color: Color) {
    Text(
        text,
        style = MaterialTheme.typography.bodyMedium,
        color = color,
        textAlign = TextAlign.End,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
    )
}
