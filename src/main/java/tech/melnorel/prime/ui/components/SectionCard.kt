/*
 * Provides the grouping card used by the screens and the divider between its rows. SectionCard
 * draws a small label, then a rounded outlined surface whose Column runs the caller's content as
 * is, so callers place RowDivider between rows themselves, and any spacing between cards comes
 * from the screen.
 */
package tech.melnorel.prime.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** A titled card; its rows are laid out top to bottom and separated with [RowDivider]. */
@Composable
fun SectionCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxWidth()) {
        Text(
            title,
            Modifier.padding(start = 6.dp, bottom = 8.dp),
            style = MaterialTheme.typography.labelLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(22.dp),
            color = MaterialTheme.colorScheme.surfaceContainerLow,
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
        ) {
            // Passing the ColumnScope lambda straight through lets content use ColumnScope
            // modifiers such as weight.
            Column(content = content)
        }
    }
}

/** The thin line between two rows of a card or a sheet. */
@Composable
fun RowDivider() {
    // The 16 dp inset equals RowFrame's horizontal padding, so the line spans exactly the width of
    // the row content.
    HorizontalDivider(
        Modifier.padding(horizontal = 16.dp),
        thickness = 1.dp,
        color = MaterialTheme.colorScheme.outlineVariant,
    )
}
