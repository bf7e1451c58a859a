/*
 * Renders the subscription screen from the view model's data, syncing and geo flows. It shows only
 * the first subscription, with traffic and expiry meters, a refresh control, an auto-update toggle
 * and a card of geo files, or an empty state when no subscription exists. User actions go straight
 * back to the view model (refresh, toggle auto-update, check geo updates), and the screen redraws
 * when those flows emit new values. The add dialog keeps its own url and error state, runs each
 * edit through DomainPolicy.check, and passes the url from an Allowed verdict to onAdd.
 */
package tech.melnorel.prime.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Cloud
import androidx.compose.material.icons.outlined.CloudDownload
import androidx.compose.material.icons.outlined.ContentPaste
import androidx.compose.material.icons.outlined.Map
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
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
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import tech.melnorel.prime.core.DomainPolicy
import tech.melnorel.prime.core.GeoAssets
import tech.melnorel.prime.data.model.accountName
import tech.melnorel.prime.ui.PrimeViewModel
import tech.melnorel.prime.ui.components.BannerTone
import tech.melnorel.prime.ui.components.EmptyState
import tech.melnorel.prime.ui.components.InfoBanner
import tech.melnorel.prime.ui.components.MeterRow
import tech.melnorel.prime.ui.components.NavRow
import tech.melnorel.prime.ui.components.RowDivider
import tech.melnorel.prime.ui.components.SectionCard
import tech.melnorel.prime.ui.components.StatColumn
import tech.melnorel.prime.ui.components.LocalIsTv
import tech.melnorel.prime.ui.components.tvTextFieldNav
import tech.melnorel.prime.util.Formatters

@Composable
fun SubscriptionsScreen(vm: PrimeViewModel) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below started, so these
    // values refresh only while the screen is visible.
    val data by vm.data.collectAsStateWithLifecycle()
    val syncing by vm.syncing.collectAsStateWithLifecycle()
    val geo by vm.geo.collectAsStateWithLifecycle()
    // Only the first subscription is displayed, and any further entries in the list are ignored by
    // this screen.
    val sub = data.subscriptions.firstOrNull()
    if (sub == null) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            EmptyState(
                Icons.Outlined.Cloud,
                "Подписка не подключена",
                "Добавьте подписку Orbitline",
            )
        }
        // The early return skips everything below, so the rest of the body can assume sub is
        // non-null.
        return
    }
    // Profiles are looked up by subscription id, and the location count is the size of this list,
    // so an empty list reads as 0.
    val profiles = data.profilesOf(sub.id)
    // Keying remember on profiles recomputes accountName only when a list unequal to the previous
    // one arrives, not on every recomposition.
    val accountName = remember(profiles) { profiles.accountName }
    val isTv = LocalIsTv
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Spacer(Modifier.height(14.dp))
        Text("Подписка", style = MaterialTheme.typography.headlineSmall)

        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(22.dp),
            color = MaterialTheme.colorScheme.surfaceContainerLow,
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
        ) {
            Column(Modifier.padding(16.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(
                            "${profiles.size} локаций",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        // A blank account name hides the second line entirely instead of leaving
                        // an empty row.
                        if (accountName.isNotBlank()) {
                            Text(
                                accountName,
                                style = MaterialTheme.typography.bodyMedium,
                                fontWeight = FontWeight.Medium,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                color = MaterialTheme.colorScheme.onSurface,
                            )
                        }
                    }
                    // While the id is in the syncing set, a spinner replaces the refresh button,
                    // so a second refresh cannot be started here until syncing drops the id.
                    if (sub.id in syncing) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                    else IconButton(onClick = remember(vm, sub) { { vm.refreshSubscription(sub.id) } }) {
                        Icon(Icons.Outlined.Refresh, "Обновить подписку")
                    }
                }

                Spacer(Modifier.height(16.dp))
                // For unlimited traffic the meter becomes indeterminate and shows a label instead
                // of used and total; otherwise usageFraction sets the bar fill.
                MeterRow(
                    "Трафик",
                    if (sub.isUnlimitedTraffic) "Безлимит"
                    else "${Formatters.bytes(sub.used)} из ${Formatters.bytes(sub.total)}",
                    sub.usageFraction,
                    indeterminate = sub.isUnlimitedTraffic,
                )
                Spacer(Modifier.height(14.dp))
                // millisLeft goes negative once expireAt is in the past. It is computed even for
                // subscriptions without an expiry but is read only in the branch where expireAt is
                // positive.
                val millisLeft = sub.expireAt - System.currentTimeMillis()
                // An expireAt of zero or below counts as no expiry. For example, expireAt = 0
                // yields the perpetual label, an indeterminate meter and a dash in the stat row.
                val expireLabel = if (sub.expireAt > 0)
                    "до ${Formatters.date(sub.expireAt)} · ${Formatters.remaining(millisLeft)}"
                else "Бессрочно"
                // The bar turns to the error color once isExpired is true and uses the tertiary
                // color otherwise.
                MeterRow(
                    "Срок действия",
                    expireLabel,
                    sub.remainingFraction,
                    indeterminate = sub.expireAt <= 0,
                    color = if (sub.isExpired) MaterialTheme.colorScheme.error
                    else MaterialTheme.colorScheme.tertiary,
                )
                Spacer(Modifier.height(16.dp))
                Row(verticalAlignment = Alignment.Top) {
                    StatColumn("Использовано", Formatters.bytes(sub.used), Modifier.weight(1f))
                    StatColumn(
                        "Осталось",
                        if (sub.isUnlimitedTraffic) "Безлимит" else Formatters.bytes(sub.remaining),
                        Modifier.weight(1f),
                    )
                    StatColumn("Действует до", if (sub.expireAt > 0) Formatters.date(sub.expireAt) else "-", Modifier.weight(1f))
                }
                Spacer(Modifier.height(14.dp))
                // lastUpdatedAt is formatted as it is, with no separate case for zero.
                Text(
                    "Обновлено ${Formatters.dateTime(sub.lastUpdatedAt)}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // The error banner and its spacer appear only while lastError is non-null, so
                // clearing the error removes both.
                sub.lastError?.let {
                    Spacer(Modifier.height(12.dp))
                    InfoBanner(it, BannerTone.ERROR)
                }
                Spacer(Modifier.height(6.dp))
                // On TV the whole row toggles auto-update; the switch itself is kept out of focus.
                Row(
                    modifier = if (isTv) Modifier
                        .fillMaxWidth()
                        .clickable(onClick = remember(vm, sub) { { vm.setSubscriptionAutoUpdate(sub, !sub.autoUpdate) } })
                    else Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("Автообновление", Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                    // The switch passes the new value directly, while the TV row click passes the
                    // negation of sub.autoUpdate. Both lambdas are keyed on sub, so the negation
                    // is taken from the state on screen rather than a stale copy.
                    Switch(
                        checked = sub.autoUpdate,
                        onCheckedChange = remember(vm, sub) { { vm.setSubscriptionAutoUpdate(sub, it) } },
                        modifier = if (isTv) Modifier.focusProperties { canFocus = false } else Modifier,
                    )
                }
            }
        }

        // The refresh lambda is remembered per view model, so GeoDataCard gets a stable callback
        // across recompositions.
        GeoDataCard(geo = geo, onRefresh = remember(vm) { { vm.checkGeoUpdates() } })

        InfoBanner("Подписка выдана сервисом Orbitline.", modifier = Modifier.padding(bottom = 24.dp))
    }
}

/**
 * Shows an in-progress view while geo.isUpdating is true, and otherwise the file list, any error
 * and a refresh row. The refresh row is absent during an update, so a new check cannot be started
 * from this card mid-update.
 */
@Composable
private fun GeoDataCard(geo: GeoAssets.State, onRefresh: () -> Unit) {
    SectionCard(title = "Geo-файлы") {
        if (geo.isUpdating) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    // Names the file being fetched when currentFile is known and falls back to a
                    // generic message when it is null.
                    Text(geo.currentFile?.let { "Обновляем $it" } ?: "Обновляем geo-файлы…",
                         style = MaterialTheme.typography.bodyLarge,
                         color = MaterialTheme.colorScheme.onSurface,
                         maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text("Источник: подписка Orbitline",
                         style = MaterialTheme.typography.bodySmall,
                         color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            // A non-null progress drives a determinate meter, and the percentage truncates, so
            // 0.437 shows as 43%. A null progress shows a preparing line instead of a bar.
            geo.progress?.let { progress ->
                MeterRow(
                    label = "Загрузка",
                    value = "${(progress * 100).toInt()}%",
                    fraction = progress,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 0.dp).padding(bottom = 14.dp),
                )
            } ?: Text("Подготовка…",
                 Modifier.padding(horizontal = 16.dp).padding(bottom = 14.dp),
                 style = MaterialTheme.typography.bodySmall,
                 color = MaterialTheme.colorScheme.onSurfaceVariant)
        } else {
            // An empty file list shows a not-found message rather than an empty section.
            if (geo.files.isEmpty()) {
                Text("Geo-файлы не найдены",
                     Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
                     style = MaterialTheme.typography.bodySmall,
                     color = MaterialTheme.colorScheme.onSurfaceVariant)
            } else {
                geo.files.forEachIndexed { index, file ->
                    GeoFileRow(file)
                    // Dividers go only between rows: three files draw two dividers, and one file
                    // draws none.
                    if (index != geo.files.lastIndex) RowDivider()
                }
            }
            geo.lastError?.let {
                InfoBanner(
                    it,
                    BannerTone.ERROR,
                    modifier = Modifier.padding(horizontal = 16.dp).padding(top = 6.dp, bottom = 10.dp),
                )
            }
            // This divider always separates the list or error from the refresh row, even when the
            // list is empty.
            RowDivider()
            // Branches are tested in order. A positive lastUpdatedAt wins and shows the update
            // time; otherwise hasKnownAssets selects the service wording; only when neither holds
            // are the files described as built-in.
            val subtitle = when {
                geo.lastUpdatedAt > 0 -> "Обновлено ${Formatters.dateTime(geo.lastUpdatedAt)}"
                geo.hasKnownAssets -> "Обновление от сервиса"
                else -> "Встроенные файлы"
            }
            // The title uses the same lastUpdatedAt test, so a card that has never recorded an
            // update offers a check rather than a refresh.
            NavRow(
                title = if (geo.lastUpdatedAt > 0) "Обновить сейчас" else "Проверить обновления",
                subtitle = subtitle,
                icon = Icons.Outlined.Refresh,
                onClick = onRefresh,
            )
        }
    }
}

/**
 * Draws one row per geo file: a map icon with no content description, the name cut to one line
 * with an ellipsis, and the formatted size beneath it.
 */
@Composable
private fun GeoFileRow(file: GeoAssets.FileInfo) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            Icons.Outlined.Map,
            null,
            Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.primary,
        )
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Text(
                file.name,
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onSurface,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                Formatters.bytes(file.size),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * Shows an AlertDialog whose confirm button is enabled only for an Allowed verdict. The cancel
 * button and a dismiss request both call onDismiss.
 */
@Composable
fun AddSubscriptionDialog(
    onDismiss: () -> Unit,
    onAdd: (String) -> Unit,
    initialUrl: String = "",
) {
    // remember without a key reads initialUrl only on first composition, so a later initialUrl
    // value does not replace text already in the field.
    var url by remember { mutableStateOf(initialUrl) }
    var error by remember { mutableStateOf<String?>(null) }
    val context = LocalContext.current
    // Blank input skips DomainPolicy.check and yields null, which selects the neutral hint. Any
    // other text is checked again each time url changes.
    val verdict = remember(url) { if (url.isNotBlank()) DomainPolicy.check(url) else null }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Добавить подписку") },
        text = {
            Column {
                OutlinedTextField(
                    value = url,
                    onValueChange = remember { { url = it; error = null } },
                    label = { Text("Ссылка подписки") },
                    placeholder = { Text("https://...") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().tvTextFieldNav(),
                    trailingIcon = {
                        IconButton(onClick = remember(context) {
                            {
                                // A null clipboard result leaves the field and error untouched. A
                                // non-null result replaces the whole url rather than inserting at
                                // the cursor.
                                readClipboardText(context)?.let { url = it; error = null }
                            }
                        }) {
                            Icon(Icons.Outlined.ContentPaste, "Вставить")
                        }
                    },
                    isError = verdict is DomainPolicy.Verdict.Rejected || error != null,
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Uri,
                        imeAction = ImeAction.Done,
                    ),
                )
                Spacer(Modifier.height(12.dp))
                when {
                    // error is checked first, so a submit error hides the verdict banners until
                    // the next edit. The !! is needed because a delegated var cannot be smart
                    // cast.
                    error != null -> InfoBanner(error!!, BannerTone.ERROR)
                    verdict is DomainPolicy.Verdict.Rejected -> InfoBanner(
                        "Ссылка не принята: нужен адрес сервиса Orbitline.",
                        tone = BannerTone.ERROR,
                    )
                    verdict is DomainPolicy.Verdict.Allowed -> InfoBanner(
                        "Ссылка принята",
                        tone = BannerTone.SUCCESS,
                    )
                    else -> InfoBanner(
                        "Вставьте ссылку, выданную сервисом Orbitline.",
                        tone = BannerTone.NEUTRAL,
                    )
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = remember(verdict, onAdd) {
                    {
                        // onAdd receives verdict.url, the value returned by DomainPolicy rather
                        // than the raw typed text. Nothing in this handler closes the dialog after
                        // adding.
                        if (verdict is DomainPolicy.Verdict.Allowed) onAdd(verdict.url)
                        else error = "Введите корректную ссылку"
                    }
                },
                enabled = verdict is DomainPolicy.Verdict.Allowed,
            ) { Text("Добавить") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
    )
}

/**
 * Draws a tonal button with a download icon and a label. It only forwards onClick and holds no
 * state of its own.
 */
@Composable
fun AddSubscriptionButton(onClick: () -> Unit, modifier: Modifier = Modifier) {
    FilledTonalButton(onClick = onClick, modifier = modifier) {
        Icon(Icons.Outlined.CloudDownload, null, Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text("Добавить")
    }
}
