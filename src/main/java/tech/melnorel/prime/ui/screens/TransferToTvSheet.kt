/*
 * Shows a bottom sheet that copies the app's subscriptions and profiles to a TV on the local
 * network, either by picking a discovered device and typing its six-digit code or by scanning the
 * TV's QR code. The device-list path, the scanned QR and an optional autoTarget string all end in
 * the local send function, which posts the current data snapshot through TransferClient and
 * reports the outcome through MessageBus. Remembered state (the selected device, the typed code,
 * the sending flag and scanner visibility) decides what the sheet shows. Discovery starts once
 * when the sheet first composes.
 */
package tech.melnorel.prime.ui.screens

import android.os.Build
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.QrCodeScanner
import androidx.compose.material.icons.outlined.Tv
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch
import tech.melnorel.prime.MessageBus
import tech.melnorel.prime.transfer.NearbyDiscovery
import tech.melnorel.prime.transfer.NearbyDiscovery.NearbyTv
import tech.melnorel.prime.transfer.TransferClient
import tech.melnorel.prime.transfer.TransferProtocol
import tech.melnorel.prime.ui.PrimeViewModel
import tech.melnorel.prime.ui.components.NavRow
import tech.melnorel.prime.ui.components.PrimeLogo
import tech.melnorel.prime.ui.components.RowDivider
import tech.melnorel.prime.ui.scanner.QrScannerScreen

/**
 * «Передать на ТВ»: перенос подписки на телевизор. Два способа:
 *  • тап по найденному телевизору в сети → ввод кода из 6 цифр;
 *  • скан QR-кода с экрана телевизора.
 * Оба сходятся в одной функции передачи. Если задан `autoTarget`, передача начинается сразу.
 * Поиск запускается при открытии листа (кнопка «Обновить» перезапускает поиск вручную).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TransferToTvSheet(
    vm: PrimeViewModel,
    autoTarget: String? = null,   // сырой текст QR-цели — принять сразу
    onDismiss: () -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val data by vm.data.collectAsStateWithLifecycle()
    val devices by NearbyDiscovery.devices.collectAsStateWithLifecycle()
    // Transfer needs at least one subscription and one profile; if either list is empty, the sheet
    // shows only a hint and send refuses with a message.
    val ready = data.subscriptions.isNotEmpty() && data.profiles.isNotEmpty()
    // Computed once for the sheet's lifetime; a null or blank model name falls back to the generic
    // label, which is sent to the TV as the sender's name.
    val deviceName = remember { Build.MODEL.orEmpty().ifBlank { "Устройство" } }

    // Null keeps the sheet on the device list; a non-null value switches it to code entry and QR
    // scanning for that TV.
    var selected by remember { mutableStateOf<NearbyTv?>(null) }   // найденный TV, ждём код
    var code by remember { mutableStateOf("") }
    // Set before the coroutine starts and cleared when the post returns; it also disables the
    // Transfer and Back buttons meanwhile.
    var sending by remember { mutableStateOf(false) }
    var showScanner by remember { mutableStateOf(false) }

    // The ready check comes first, so a user without a subscription gets a message instead of a
    // request. A second call while a transfer is running returns silently, so repeated taps never
    // start parallel posts.
    fun send(host: String, port: Int, pairingCode: String, name: String) {
        if (!ready) { MessageBus.post("Сначала добавьте подписку MELNOREL Prime"); return }
        if (sending) return
        sending = true
        scope.launch {
            // Runs in the sheet's remembered scope, so leaving composition cancels the request.
            // The result is a Result whose failure message, if present, is shown to the user.
            val result = TransferClient.post(host, port, data, pairingCode, deviceName)
            sending = false
            result.onSuccess {
                MessageBus.post("Подписка и все локации переданы на $name")
                // The sheet closes only on success; after a failure it stays open so the user can
                // retry.
                onDismiss()
            }.onFailure { MessageBus.post(it.message ?: "Не удалось передать подписку") }
        }
    }

    // The QR text carries its own host, port, code and name, so this path does not depend on which
    // TV is selected; null from parseQr means unrecognised text.
    fun acceptQr(raw: String) {
        val qr = TransferProtocol.parseQr(raw)
        if (qr == null) { MessageBus.post("QR-код не распознан"); return }
        send(qr.host, qr.port, qr.code, qr.name)
    }

    // Авто-передача по autoTarget — сразу, без ввода кода.
    LaunchedEffect(autoTarget, ready) {
        // Keyed on both autoTarget and ready, so if data arrives after the sheet opens, the effect
        // reruns once ready turns true. Unlike a scanned code, an unparseable autoTarget is
        // dropped without any message.
        autoTarget ?: return@LaunchedEffect
        if (!ready) return@LaunchedEffect
        val qr = TransferProtocol.parseQr(autoTarget) ?: return@LaunchedEffect
        send(qr.host, qr.port, qr.code, qr.name)
    }

    // Поиск телевизоров в сети запускается при открытии листа.
    LaunchedEffect(Unit) {
        // Keyed on Unit, so discovery starts once per entry into composition rather than on every
        // recomposition.
        NearbyDiscovery.start(ctx)
    }

    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = MaterialTheme.colorScheme.surfaceContainerLow) {
        Column(Modifier.fillMaxWidth().padding(bottom = 22.dp)) {
            PrimeLogo(Modifier.padding(horizontal = 20.dp, vertical = 6.dp), markSize = 26.dp, fontSize = 17.sp)
            Spacer(Modifier.height(10.dp))
            Text("Передать на ТВ", modifier = Modifier.padding(horizontal = 20.dp), style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(4.dp))
            Text("Скопирует подписку и все локации на телевизор.", modifier = Modifier.padding(horizontal = 20.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(4.dp))

        // Three states: no data yet, no TV chosen (device list), or a TV chosen (code entry).
        if (!ready) {
            Text("Сначала добавьте подписку MELNOREL Prime, а затем передайте её на телевизор.",
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        } else if (selected == null) {
            // ── Список найденных в сети ТВ ──
            Text("Выберите телевизор в сети", modifier = Modifier.padding(horizontal = 20.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.height(12.dp))
            RowDivider()
            if (devices.isEmpty()) {
                Text("Ищем устройства в сети…", modifier = Modifier.padding(horizontal = 20.dp, vertical = 16.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                // The manual restart is offered only while the list is empty.
                TextButton(onClick = { NearbyDiscovery.restart(ctx) }, modifier = Modifier.padding(horizontal = 12.dp)) { Text("Обновить") }
            } else {
                // Choosing a TV also clears any earlier code, so digits typed for another device
                // are never reused.
                devices.forEachIndexed { i, tv ->
                    NavRow(title = tv.name, value = "${tv.host}:${tv.port}", icon = Icons.Outlined.Tv) { selected = tv; code = "" }
                    // Dividers go only between rows, not after the last one.
                    if (i != devices.lastIndex) RowDivider()
                }
            }
        } else {
            // ── Выбран ТВ → ввод кода или скан QR ──
            val tv = selected ?: return@Column
            Text("Устройство: ${tv.name}", modifier = Modifier.padding(horizontal = 20.dp), style = MaterialTheme.typography.bodyLarge)
            Text("${tv.host}:${tv.port}", modifier = Modifier.padding(horizontal = 20.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.height(12.dp))
            RowDivider()
            NavRow(title = "Сканировать QR с экрана ТВ", value = "Наведите камеру на код на телевизоре",
                icon = Icons.Outlined.QrCodeScanner) { showScanner = true }
            RowDivider()
            Column(Modifier.padding(horizontal = 20.dp, vertical = 14.dp)) {
                Text("Или введите код с экрана ТВ", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                Spacer(Modifier.height(8.dp))
                // Input keeps only digits and at most six of them; pasting "12-34 567" yields
                // "123456".
                OutlinedTextField(
                    value = code,
                    onValueChange = { code = it.filter(Char::isDigit).take(6) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Код с экрана ТВ") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    singleLine = true,
                )
                Spacer(Modifier.height(12.dp))
                // Enabled only with exactly six digits and no transfer in flight, which matches
                // the guard inside send.
                Button(
                    onClick = { send(tv.host, tv.port, code, tv.name) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = code.length == 6 && !sending,
                ) { Text(if (sending) "Передаём…" else "Передать") }
                // Returning to the list leaves the code in place, but selecting a TV again resets
                // it.
                TextButton(onClick = { selected = null }, enabled = !sending) { Text("Назад") }
            }
        }
        }
    }

    // The scanner closes before the text is parsed, so a bad QR leaves the user on the sheet with
    // a message rather than in the camera view.
    if (showScanner) {
        // Сканер возвращает сырой текст, а разбор и передача выполняются здесь.
        QrScannerScreen(
            onResult = { raw -> showScanner = false; acceptQr(raw) },
            onClose = { showScanner = false },
            prompt = "Наведите камеру на QR-код на телевизоре",
        )
    }
}
