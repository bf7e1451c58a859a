/*
 * Shows the saved locations as a searchable list. From each row the user can select a location,
 * check its delay again or delete it. ServersScreen collects three flows from the view model: the
 * data, the ids being checked, and the flag for a check of all locations. It filters the profiles
 * by the typed query and hands each match to ServerRow, together with lambdas that call back into
 * the view model. Only the query is held locally; everything else is read from the flows on each
 * recomposition.
 */
package tech.melnorel.prime.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.Public
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import tech.melnorel.prime.data.model.Profile
import tech.melnorel.prime.data.model.countryCode
import tech.melnorel.prime.data.model.locationLabel
import tech.melnorel.prime.ui.PrimeViewModel
import tech.melnorel.prime.ui.components.EmptyState
import tech.melnorel.prime.ui.components.FlagBadge
import tech.melnorel.prime.ui.components.tvTextFieldNav
import tech.melnorel.prime.ui.theme.SignalAmber
import tech.melnorel.prime.ui.theme.SignalMint
import tech.melnorel.prime.ui.theme.SignalRed
import tech.melnorel.prime.util.Formatters

/** Список локаций: выбор, поиск, проверка задержки одной или всех, удаление. */
@Composable
fun ServersScreen(vm: PrimeViewModel) {
    val data by vm.data.collectAsStateWithLifecycle()
    // A set of profile ids; a row shows its spinner exactly when its own id is in it.
    val pinging by vm.pinging.collectAsStateWithLifecycle()
    val pingingAll by vm.pingingAll.collectAsStateWithLifecycle()
    // rememberSaveable keeps the query across configuration changes. The empty starting value lets
    // every location through the filter.
    var query by rememberSaveable { mutableStateOf("") }
    // Recomputed on every recomposition. A blank query keeps every profile. Otherwise the trimmed
    // query is matched, ignoring case, against the location label or the name, so " ams " finds a
    // label containing "AMS".
    val shown = data.profiles.filter {
        query.isBlank() || it.locationLabel.contains(query.trim(), ignoreCase = true) || it.name.contains(query.trim(), ignoreCase = true)
    }

    Column(Modifier.fillMaxSize().padding(horizontal = 20.dp)) {
        Row(Modifier.fillMaxWidth().padding(top = 14.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Локации", style = MaterialTheme.typography.headlineSmall)
                // Counts all profiles rather than the filtered ones, so the number does not change
                // while the user types a search.
                Text(
                    "${data.profiles.size} локаций",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // One run at a time: the button waits while a check of all locations is going on.
            IconButton(onClick = { vm.pingAll() }, enabled = !pingingAll) {
                if (pingingAll) CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp)
                else ComposableSingletonsProxiesScreen.pingAllIcon()
            }
        }
        // Each keystroke replaces query, which recomposes the screen and filters the list again.
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp).tvTextFieldNav(),
            placeholder = ComposableSingletonsProxiesScreen.searchPlaceholder,
            leadingIcon = ComposableSingletonsProxiesScreen.searchIcon,
            singleLine = true,
            shape = RoundedCornerShape(16.dp),
        )
        // Two empty cases share one layout. With no profiles at all the text asks for a
        // subscription refresh. Otherwise the query matched nothing, and the text asks for a
        // different query.
        if (shown.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                EmptyState(
                    Icons.Outlined.Public,
                    if (data.profiles.isEmpty()) "Локаций пока нет" else "Ничего не найдено",
                    if (data.profiles.isEmpty()) "Обновите подписку" else "Измените запрос",
                )
            }
            // Leaves the Column lambda early, so the list is never composed under the empty state.
            return@Column
        }
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Keying by id ties each row's state to its profile when filtering or deletion shifts
            // positions. Ids must be unique within the list, because LazyColumn throws on
            // duplicate keys.
            items(shown, key = { it.id }) { profile ->
                ServerRow(
                    profile = profile,
                    selected = profile.id == data.activeProfileId,
                    pinging = profile.id in pinging,
                    onSelect = { vm.selectProfile(profile.id) },
                    onPing = { vm.ping(profile) },
                    onDelete = { vm.deleteProfile(profile) },
                )
            }
        }
    }
}

/**
 * One location row. The whole surface selects the location, the ping chip checks it again, and the
 * trailing icon deletes it. The caller decides selected and pinging and owns every action.
 */
@Composable
private fun ServerRow(
    profile: Profile,
    selected: Boolean,
    pinging: Boolean,
    onSelect: () -> Unit,
    onPing: () -> Unit,
    onDelete: () -> Unit,
) {
    // The selected row takes primaryContainer. The clip comes before clickable, so the click
    // ripple stays inside the rounded corners.
    Surface(
        shape = RoundedCornerShape(18.dp),
        color = if (selected) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceContainerLow,
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).clickable(onClick = onSelect),
    ) {
        Row(Modifier.padding(start = 14.dp, top = 8.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            FlagBadge(profile.countryCode)
            Spacer(Modifier.width(12.dp))
            Text(
                profile.locationLabel,
                style = MaterialTheme.typography.titleSmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            if (selected) Icon(Icons.Outlined.CheckCircle, contentDescription = "Выбрана", tint = SignalMint)
            // The ping itself is the button that checks this one location again.
            Box(
                Modifier.clip(RoundedCornerShape(10.dp)).clickable(enabled = !pinging, onClick = onPing)
                    .padding(horizontal = 10.dp, vertical = 8.dp),
            ) {
                // While this location is being checked, the chip shows a spinner and its click is
                // disabled, so the same location cannot be started twice from here.
                if (pinging) CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                else Text(
                    if (profile.isUnreachable) "нет ответа" else Formatters.ping(profile.pingMs),
                    style = MaterialTheme.typography.labelMedium,
                    color = when {
                        // The order of the branches decides the colour. Unreachable always shows
                        // red. A profile never checked (pingAt of 0) stays neutral. Under 300 ms
                        // is mint, and 300 or more is amber. For example, pingMs 120 with a
                        // nonzero pingAt gives mint, while 300 gives amber.
                        profile.isUnreachable -> SignalRed
                        profile.pingAt == 0L -> MaterialTheme.colorScheme.onSurfaceVariant
                        profile.pingMs < 300 -> SignalMint
                        else -> SignalAmber
                    },
                )
            }
            // Calls onDelete directly on tap. The description includes the location label, so
            // screen readers can tell the delete buttons of different rows apart.
            IconButton(onClick = onDelete) {
                Icon(Icons.Outlined.DeleteOutline, contentDescription = "Удалить ${profile.locationLabel}")
            }
        }
    }
}
