/*
 * Shows the view model's log entries as a scrolling list that the user can filter by level, copy
 * to the clipboard, clear, and keep pinned to the newest line. The flow from vm.logs is collected
 * only while the lifecycle is active. It becomes `entries`, and `visible` is derived from
 * `entries` by the chosen filter. That one filtered list feeds the copy action, the line count,
 * the list itself and the auto-scroll effect. The filter and the auto-scroll flag are kept with
 * rememberSaveable, so they survive recreation of the screen.
 */
package tech.melnorel.prime.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.DeleteSweep
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import tech.melnorel.prime.core.LogBus
import tech.melnorel.prime.ui.PrimeViewModel
import tech.melnorel.prime.ui.components.PillChip
import tech.melnorel.prime.ui.components.LocalIsTv
import tech.melnorel.prime.ui.components.tvFocusRing
import tech.melnorel.prime.ui.theme.logStyle
import tech.melnorel.prime.util.Formatters

/** Экран журнала событий с фильтрами по уровню. */
@Composable
fun LogsScreen(vm: PrimeViewModel) {
    val entries by vm.logs.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val listState = rememberLazyListState()
    val isTv = LocalIsTv
    // The value must match one of the chip labels and one of the branches below. Any other string
    // falls to the else branch and shows every entry.
    var filter by rememberSaveable { mutableStateOf("Все") } // "Все" | "Ошибки" | "Предупреждения" | "Приложение"
    // Автопрокрутка к концу по умолчанию включена только не на ТВ.
    var autoScroll by rememberSaveable { mutableStateOf(!isTv) }

    // This is recomputed only when the entry list or the filter changes. The warnings filter also
    // keeps errors. For entries at levels [error, warning, app], the filters give 1, 2, 1 and 3
    // lines.
    val visible = remember(entries, filter) {
        when (filter) {
            "Ошибки" -> entries.filter { it.level == LogBus.LEVEL_ERROR }
            "Предупреждения" -> entries.filter { it.level == LogBus.LEVEL_ERROR || it.level == LogBus.LEVEL_WARNING }
            "Приложение" -> entries.filter { it.level == LogBus.LEVEL_APP }
            else -> entries
        }
    }

    // The effect restarts when the visible count changes or the toggle flips. If the content
    // changes but the count stays the same, it does not scroll. With 5 visible lines it scrolls to
    // index 4. The empty check avoids asking for index -1.
    LaunchedEffect(visible.size, autoScroll) {
        if (autoScroll && visible.isNotEmpty()) listState.animateScrollToItem(visible.size - 1)
    }

    Column(Modifier.fillMaxSize()) {
        // Шапка: заголовок + «копировать» + «очистить».
        Row(
            Modifier.fillMaxWidth().padding(start = 20.dp, top = 14.dp, end = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Журнал", style = MaterialTheme.typography.headlineSmall, modifier = Modifier.weight(1f))
            // Копирует текущий (после фильтра) журнал в буфер обмена.
            IconButton(onClick = {
                val text = visible.joinToString("\n") { e ->
                    "${Formatters.clock(e.timeMs)} ${e.level.uppercase()}: ${e.message}"
                }
                runCatching {
                    // Each copied line reads "time LEVEL: message", with the level upper-cased.
                    // runCatching swallows any failure from the clipboard service. If there is no
                    // service, nothing is copied.
                    context.getSystemService(ClipboardManager::class.java)
                        ?.setPrimaryClip(ClipData.newPlainText("Prime logs", text))
                }
            }) {
                Icon(Icons.Outlined.ContentCopy, contentDescription = "Скопировать", modifier = Modifier.size(22.dp))
            }
            // Clearing goes through the view model. The screen picks up the result through the
            // collected flow.
            IconButton(onClick = { vm.clearLogs() }) {
                Icon(Icons.Outlined.DeleteSweep, contentDescription = "Очистить", modifier = Modifier.size(22.dp))
            }
        }

        // Фильтры + автопрокрутка.
        Row(
            Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // A chip shows as selected when its label equals the current filter. Tapping it sets
            // the filter to that label.
            listOf("Все", "Ошибки", "Предупреждения", "Приложение").forEach { f ->
                PillChip(label = f, selected = filter == f, onClick = { filter = f })
            }
        }
        Row(
            Modifier.padding(horizontal = 20.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Turning the toggle on restarts the effect above, which jumps straight to the last
            // line.
            PillChip(label = "Автопрокрутка", selected = autoScroll, onClick = { autoScroll = !autoScroll })
            Spacer(Modifier.weight(1f))
            // This counts the filtered lines, not every entry.
            Text(
                "${visible.size} строк",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

        // When the filter leaves nothing, a placeholder replaces the list entirely.
        if (visible.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("Пока пусто", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            }
        } else {
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 12.dp, vertical = 8.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(MaterialTheme.colorScheme.surfaceContainerLowest),
                state = listState,
                contentPadding = PaddingValues(10.dp),
                verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                // Items are addressed only by position, with no stable keys.
                items(visible.size) { index ->
                    val e = visible[index]
                    // Lines at the app level and any unlisted level use the default onSurface
                    // colour.
                    val color = when (e.level) {
                        LogBus.LEVEL_ERROR -> MaterialTheme.colorScheme.error
                        LogBus.LEVEL_WARNING -> MaterialTheme.colorScheme.tertiary
                        LogBus.LEVEL_DEBUG -> MaterialTheme.colorScheme.onSurfaceVariant
                        else -> MaterialTheme.colorScheme.onSurface
                    }
                    // На ТВ строка фокусируется пультом; на телефоне — нет.
                    val rowModifier = if (isTv) {
                        // The padding comes after focusable, so it sits inside the focus ring and
                        // the focus area.
                        Modifier
                            .fillMaxWidth()
                            .tvFocusRing(RoundedCornerShape(8.dp))
                            .focusable()
                            .padding(horizontal = 0.dp, vertical = 2.dp)
                    } else {
                        // On phones the row gets no modifier of its own. The message text's
                        // fillMaxWidth takes up the rest of the row.
                        Modifier
                    }
                    // Top alignment keeps the timestamp level with the first line of a message
                    // that wraps.
                    Row(rowModifier, verticalAlignment = Alignment.Top) {
                        Text(
                            text = Formatters.clock(e.timeMs),
                            style = logStyle,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        Spacer(Modifier.size(8.dp))
                        Text(text = e.message, style = logStyle, color = color, modifier = Modifier.fillMaxWidth())
                    }
                }
            }
        }
    }
}
