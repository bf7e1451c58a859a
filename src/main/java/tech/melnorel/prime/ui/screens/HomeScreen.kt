/*
 * Composes the main screen from four view-model flows: tunnel runtime, settings, stored profiles
 * and smart-connect progress. Together they choose the orb's look and its tap action, the status
 * line, the live stats while connected, the active location card and the smart-connect card. Taps
 * leave as vm calls or navigation callbacks; the VPN permission request is either handed to
 * smartConnect or called when toggle reports NEEDS_VPN_PERMISSION.
 */
package tech.melnorel.prime.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Cloud
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.delay
import tech.melnorel.prime.data.model.countryCode
import tech.melnorel.prime.data.model.locationLabel
import tech.melnorel.prime.service.CoreRuntime
import tech.melnorel.prime.ui.PrimeViewModel
import tech.melnorel.prime.ui.SmartStage
import tech.melnorel.prime.ui.components.ConnectOrb
import tech.melnorel.prime.ui.components.FlagBadge
import tech.melnorel.prime.ui.components.NavRow
import tech.melnorel.prime.ui.components.OrbState
import tech.melnorel.prime.ui.components.RowDivider
import tech.melnorel.prime.ui.components.SectionCard
import tech.melnorel.prime.ui.components.StatColumn
import tech.melnorel.prime.util.Formatters

/**
 * Главная: кнопка подключения, активная локация, ход умного подключения и ссылки на локации
 * и подписку.
 */
@Composable
fun HomeScreen(
    vm: PrimeViewModel,
    onOpenServers: () -> Unit,
    onOpenSubscription: () -> Unit,
    onOpenSmartHow: (Rect) -> Unit,
    onRequestVpnPermission: () -> Unit,
) {
    // Collected with the lifecycle, so these stop updating while the screen is below STARTED.
    val runtime by vm.runtime.collectAsStateWithLifecycle()
    val settings by vm.settings.collectAsStateWithLifecycle()
    val data by vm.data.collectAsStateWithLifecycle()
    val smart by vm.smart.collectAsStateWithLifecycle()
    // May be null; the location card then shows its placeholder texts.
    val profile = data.findProfile(data.activeProfileId)

    // Order matters: connected beats busy, and busy or a running smart connect beats an error
    // status, so a retry after an error shows as connecting.
    val orb = when {
        runtime.connected -> OrbState.CONNECTED
        runtime.busy || smart.running -> OrbState.CONNECTING
        runtime.status == CoreRuntime.Status.ERROR -> OrbState.ERROR
        else -> OrbState.IDLE
    }
    // A running or starting tunnel is always stopped by the button, so smart connect only picks a
    // location when there is nothing to stop.
    val onOrb: () -> Unit = {
        if (settings.smartConnect && !runtime.connected && !runtime.busy) {
            // The permission request is handed over instead of being checked here.
            vm.smartConnect(onRequestVpnPermission)
        } else if (vm.toggle() == CoreRuntime.ConnectResult.NEEDS_VPN_PERMISSION) {
            // toggle runs on every other tap; only its NEEDS_VPN_PERMISSION result is acted on
            // here.
            onRequestVpnPermission()
        }
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Spacer(Modifier.height(6.dp))
        ConnectOrb(state = orb, onClick = onOrb)
        // The text follows runtime.status alone, while the orb also counts smart.running, so
        // during a smart run the orb can show connecting above this text's idle wording.
        Text(
            when (runtime.status) {
                CoreRuntime.Status.CONNECTED -> "Подключено"
                CoreRuntime.Status.CONNECTING -> "Подключение…"
                CoreRuntime.Status.DISCONNECTING -> "Отключение…"
                CoreRuntime.Status.ERROR -> "Ошибка подключения"
                CoreRuntime.Status.IDLE -> "Не подключено"
            },
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.SemiBold,
        )
        // The error line shows only in the ERROR status, so an old message hides once a new
        // attempt starts.
        runtime.error?.takeIf { runtime.status == CoreRuntime.Status.ERROR }?.let {
            Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
        // Stats are composed only while connected, so the ticker below does not run otherwise.
        if (runtime.connected) {
            // Ticks once a second, so the session time moves on even when no traffic arrives.
            val now by produceState(System.currentTimeMillis(), runtime.startedAt) {
                // Keyed on startedAt, so a new session restarts the ticker; the loop is cancelled
                // when this block leaves composition on disconnect.
                while (true) { value = System.currentTimeMillis(); delay(1000) }
            }
            // Three weight-1f columns share the width in equal thirds.
            Row(Modifier.fillMaxWidth()) {
                StatColumn("Время", Formatters.duration(now - runtime.startedAt), Modifier.weight(1f))
                StatColumn("Загрузка", Formatters.speed(runtime.downSpeed), Modifier.weight(1f))
                StatColumn("Отдача", Formatters.speed(runtime.upSpeed), Modifier.weight(1f))
            }
        }

        SectionCard(title = "Локация") {
            // The whole row, flag to chevron, opens the servers list.
            Row(
                Modifier.fillMaxWidth().clickable(onClick = onOpenServers).padding(16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                FlagBadge(profile?.countryCode)
                Spacer(Modifier.width(14.dp))
                Column(Modifier.weight(1f)) {
                    Text(
                        profile?.locationLabel ?: "Локация не выбрана",
                        style = MaterialTheme.typography.titleMedium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        if (profile == null) "Выберите сервер" else "Пинг ${Formatters.ping(profile.pingMs)}",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                Icon(Icons.Outlined.ChevronRight, contentDescription = "Сервера")
            }
            RowDivider()
            // Counts every entry in data.profiles.
            NavRow(
                title = "Подписка",
                subtitle = "${data.profiles.size} локаций",
                icon = Icons.Outlined.Cloud,
                onClick = onOpenSubscription,
            )
        }

        SectionCard(title = "Умное подключение") {
            Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Outlined.AutoAwesome, contentDescription = null)
                    Spacer(Modifier.width(10.dp))
                    Text(
                        if (settings.smartConnect) "Кнопка сначала подбирает лучший сервер" else "Выключено в продвинутых настройках",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                // Nothing is drawn here while the stage is IDLE.
                SmartProgress(smart.stage, smart.done, smart.total, smart.location, smart.message)
                // The window bounds of this link are handed on, so the page can open from here.
                val bounds = remember { mutableStateOf(Rect.Zero) }
                // Bounds update on every layout change, scrolling included, and are read at tap
                // time, so the callback gets the link's current position.
                Text(
                    "Как это работает",
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelLarge,
                    modifier = Modifier
                        .onGloballyPositioned { bounds.value = it.boundsInWindow() }
                        .clickable { onOpenSmartHow(bounds.value) }
                        .padding(vertical = 6.dp),
                )
            }
        }
        Spacer(Modifier.height(20.dp))
    }
}

/** The stage of the last smart connect run, worded as in its notification; nothing while idle. */
@Composable
private fun SmartProgress(stage: SmartStage, done: Int, total: Int, location: String, message: String) {
    // return inside the when leaves the composable before any text or bar is drawn.
    val text = when (stage) {
        SmartStage.IDLE -> return
        SmartStage.PING -> "Проверяем задержку · $done из $total"
        // The speed stage counts the location under test: done + 1 capped at total, so done 2 of 5
        // reads 3 of 5, and done 5 of 5 stays 5 of 5.
        SmartStage.SPEED -> "Тестируем скорость · ${(done + 1).coerceAtMost(total)} из $total" +
            if (location.isBlank()) "" else " · $location"
        // DONE and FAILED prefer the message; DONE falls back to the location, FAILED to a fixed
        // text.
        SmartStage.DONE -> message.ifBlank { location }
        SmartStage.FAILED -> message.ifBlank { "Не удалось подобрать локацию" }
    }
    Text(
        text,
        style = MaterialTheme.typography.bodySmall,
        color = if (stage == SmartStage.FAILED) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
    )
    if (stage == SmartStage.PING || stage == SmartStage.SPEED) {
        // The bar uses the same count as the text: SPEED with done 2 of 5 fills 3 / 5 = 0.6, and
        // total 0 gives an empty bar rather than a division by zero.
        val finished = if (stage == SmartStage.PING) done else (done + 1).coerceAtMost(total)
        LinearProgressIndicator(
            progress = { if (total > 0) finished.toFloat() / total else 0f },
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
