/*
 * Shows a TV screen that waits for another device to send a subscription, running TvReceiver only
 * while the screen is in composition. Receiver state flows from TvReceiver.state into a URI built
 * by TransferProtocol.qrUri. qrBitmap turns that URI into a bitmap, which is remembered per
 * payload and drawn beside the pairing code and device label. Every size comes from the viewport,
 * with a compact variant for heights under 700.dp. A refresh button gets D-pad focus on entry and
 * restarts the receiver when clicked.
 */
package tech.melnorel.prime.ui.screens

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

import tech.melnorel.prime.transfer.TransferProtocol
import tech.melnorel.prime.transfer.TvReceiver
import tech.melnorel.prime.ui.components.PrimeLogo

/**
 * DARK and LIGHT are opaque ARGB ints that qrBitmap writes for dark modules and background.
 * QR_PIXELS is the side length, in pixels, requested from the encoder.
 */
private const val DARK = 0xFF000000.toInt()
private const val LIGHT = 0xFFFFFFFF.toInt()
private const val QR_PIXELS = 640

@Composable
fun TvEmptyScreen(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Remembered so the same name goes to the first start, every refresh restart and the
    // blank-name fallbacks in the UI.
    val deviceName = remember { TvReceiver.deviceName() }
    // Receiver lives exactly while this screen is on screen.
    DisposableEffect(Unit) {
        // Keyed on Unit, so start runs once per entry into composition and recomposition never
        // restarts it; stop runs when the screen leaves composition.
        TvReceiver.start(context, deviceName)
        onDispose { TvReceiver.stop() }
    }
    // Put D-pad focus on the refresh button; retry once per frame a few
    // times instead of a single immediate request.
    val refreshFocus = remember { FocusRequester() }
    // Keyed on Unit, so this runs once. Each of the four passes waits for the next frame before
    // asking for focus. runCatching swallows the exception requestFocus throws while the requester
    // is not yet attached, which lets a later pass succeed.
    androidx.compose.runtime.LaunchedEffect(Unit) {
        repeat(4) {
            withFrameNanos { }
            runCatching { refreshFocus.requestFocus() }
        }
    }
    // Collection is lifecycle-aware, so updates pause while the owner is below STARTED, and the
    // last value is kept.
    val state by TvReceiver.state.collectAsStateWithLifecycle()

    // The payload stays null unless all four checks pass. For example, an active state with port 0
    // gives null, and the placeholder box is drawn.
    val payload = if (state.active && state.host.isNotBlank() && state.port > 0 && state.code.isNotBlank()) {
        TransferProtocol.qrUri(state.host, state.port, state.name.ifBlank { deviceName }, state.code)
    } else null
    // Keyed on the payload string, so the per-pixel encoding only reruns when the URI changes, not
    // on every state emission.
    val qr = remember(payload) {
        payload?.let { qrBitmap(it, QR_PIXELS) }
    }

    // All sizes derive from the current viewport (maxWidth/maxHeight).
    BoxWithConstraints(modifier.fillMaxSize()) {
        // Example: a 960×540.dp viewport is compact, so qrDp = min(576, 183.6, 340) = 183.6.dp. A
        // 1920×1080.dp viewport gives min(1152, 432, 340) = 340.dp.
        val compact = maxHeight < 700.dp
        // QR side: a share of the viewport, capped at 340.dp and never below 120.dp.
        val qrDp = minOf(
            maxWidth * 0.6f,
            maxHeight * (if (compact) 0.34f else 0.40f),
            340.dp,
        ).coerceAtLeast(120.dp)

        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                // verticalScroll hands the Column unbounded height, so pin its
                // minimum height to the viewport to keep Arrangement.Center working.
                .heightIn(min = maxHeight)
                .padding(horizontal = 20.dp, vertical = if (compact) 12.dp else 20.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            PrimeLogo(
                markSize = if (compact) 30.dp else 46.dp,
                fontSize = if (compact) 17.sp else 26.sp,
            )
            Spacer(Modifier.height(if (compact) 12.dp else 20.dp))
            Text(
                "Передача подписки с устройства",
                style = if (compact) MaterialTheme.typography.titleLarge else MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(6.dp))
            Text(
                "На устройстве откройте Prime и выберите «Передать на ТВ» - " +
                    "подписка и все локации скопируются сюда",
                style = if (compact) MaterialTheme.typography.bodySmall else MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(if (compact) 16.dp else 28.dp))
            // qr is null exactly when the payload is null, so this branch tracks the four
            // readiness checks above.
            if (qr != null) {
                // The white surface and the 10.dp inner padding widen the light border around the
                // code beyond the encoder's one-module margin, even on a dark theme.
                Surface(
                    shape = RoundedCornerShape(20.dp),
                    color = Color.White,
                    modifier = Modifier.clip(RoundedCornerShape(20.dp)),
                ) {
                    Image(
                        bitmap = qr,
                        contentDescription = "QR-код для передачи подписки",
                        modifier = Modifier
                            .size(qrDp)
                            .padding(10.dp),
                    )
                }
            } else {
                // Network not ready yet - show an inline placeholder.
                Box(
                    Modifier.size(qrDp)
                        .clip(RoundedCornerShape(20.dp))
                        .background(MaterialTheme.colorScheme.surfaceContainerHigh),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        "Нет подключения к сети",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            Spacer(Modifier.height(if (compact) 16.dp else 26.dp))
            Text(
                "Код для сопряжения",
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.height(4.dp))
            // Digits are grouped in threes with a double space between groups: "123456" becomes
            // "123  456", and a 7-character code ends with a lone "7". A blank code shows the dash
            // placeholder.
            Text(
                text = if (state.code.isBlank()) "- - - - - -"
                else state.code.chunked(3).joinToString("  "),
                style = if (compact) MaterialTheme.typography.headlineMedium else MaterialTheme.typography.displaySmall,
                fontWeight = FontWeight.Bold,
                letterSpacing = 6.sp,
                color = MaterialTheme.colorScheme.onSurface,
            )
            Spacer(Modifier.height(if (compact) 8.dp else 14.dp))
            // Falls back to the remembered name when the state has none, and appends " · host"
            // only when a host is known.
            Text(
                text = "${state.name.ifBlank { deviceName }}${if (state.host.isNotBlank()) " \u00b7 ${state.host}" else ""}",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(if (compact) 12.dp else 18.dp))
            // Refresh: stops the receiver and starts it again.
            Surface(
                shape = RoundedCornerShape(14.dp),
                color = MaterialTheme.colorScheme.surfaceContainerHigh,
                modifier = Modifier
                    .focusRequester(refreshFocus)
                    .clip(RoundedCornerShape(14.dp))
                    .clickable {
                        // Stop comes before start so the running receiver is torn down before a
                        // new one begins. The DisposableEffect still stops whichever instance is
                        // running when the screen leaves.
                        TvReceiver.stop()
                        TvReceiver.start(context, deviceName)
                    },
            ) {
                Text(
                    "Обновить",
                    modifier = Modifier.padding(horizontal = 28.dp, vertical = 12.dp),
                    style = MaterialTheme.typography.titleMedium,
                )
            }
        }
    }
}

/**
 * Encodes the payload as a QR BitMatrix with a one-module margin, then copies it into an ARGB_8888
 * bitmap for Compose. Width and height come from the matrix rather than the size argument, so the
 * pixel array always matches what the encoder returned.
 */
private fun qrBitmap(payload: String, size: Int): ImageBitmap {
    val m = QRCodeWriter().encode(payload, BarcodeFormat.QR_CODE, size, size, mapOf(EncodeHintType.MARGIN to 1))
    val w = m.width
    val h = m.height
    val pixels = IntArray(w * h)
    for (y in 0 until h) {
        val row = y * w
        // The pixel array is row-major: index y*w + x holds the matrix cell at column x, row y,
        // and a true cell is painted as a dark module.
        for (x in 0 until w) pixels[row + x] = if (m[x, y]) DARK else LIGHT
    }
    val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    // A stride of w matches that row-major layout, so each matrix row lands on one bitmap row.
    bmp.setPixels(pixels, 0, w, 0, 0, w, h)
    return bmp.asImageBitmap()
}
