/*
 * Runs the QR scanner dialog and its camera wiring. A CameraX controller, bound only while camera
 * permission is held, feeds frames to QrCodeAnalyzer on a dedicated executor. A collector takes
 * each item from analyzer.detection, maps its corners into preview space with viewQuad, and passes
 * everything to QrTracker.update. The resulting state both draws the outline overlay and triggers
 * the single onResult call.
 */
package tech.melnorel.prime.ui.scanner

import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.PackageManager

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.view.CameraController
import androidx.camera.view.LifecycleCameraController
import androidx.camera.view.PreviewView
import androidx.camera.view.transform.CoordinateTransform
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner

import java.util.concurrent.Executors

/**
 * Full-screen QR scanner over everything else: a CameraX preview whose frames go through
 * [QrCodeAnalyzer]. [QrTracker] smooths the detections, and once it locks the value goes to
 * [onResult], once. The camera permission is asked for when missing; a refusal closes the scanner.
 */
@Composable
fun QrScannerScreen(onResult: (String) -> Unit, onClose: () -> Unit, prompt: String) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // The collector below outlives recompositions, so it reads onResult through this to always
    // call the latest lambda.
    val currentOnResult by rememberUpdatedState(onResult)
    var granted by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED,
        )
    }
    // Setting granted from the result makes the camera part compose as soon as permission is
    // given.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        granted = ok
        if (!ok) onClose()
    }
    // Runs once per screen; nothing is launched when permission is already held.
    LaunchedEffect(Unit) { if (!granted) permissionLauncher.launch(Manifest.permission.CAMERA) }

    // The analyzer is also the key of the collecting effect, so that effect lives as long as this
    // screen.
    val analyzer = remember { QrCodeAnalyzer() }
    val tracker = remember { QrTracker() }
    var track by remember { mutableStateOf(QrTracker.State()) }
    // Null until the AndroidView factory runs; until then viewQuad leaves corners in image space.
    var previewView by remember { mutableStateOf<PreviewView?>(null) }

    LaunchedEffect(analyzer) {
        // Local to this effect run, so onResult fires at most once however many locked frames
        // follow.
        var delivered = false
        // A null detection still updates the tracker, with null value and quad and the current
        // time.
        analyzer.detection.collect { d ->
            track = tracker.update(d?.value, d?.let { viewQuad(it, previewView) }, d?.atMs ?: System.currentTimeMillis())
            // Copying value to a local lets the null check smart-cast it for the call.
            val value = track.value
            if (track.locked && value != null && !delivered) {
                delivered = true
                currentOnResult(value)
            }
        }
    }

    // usePlatformDefaultWidth = false lets the dialog cover the whole screen instead of the
    // platform's default width.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            if (granted) {
                val controller = remember { LifecycleCameraController(context) }
                DisposableEffect(controller) {
                    // A fresh single-thread executor per effect run keeps analysis off the main
                    // thread and in frame order; it goes to ScannerDisposable with the analyzer
                    // and controller as this effect's dispose result.
                    val executor = Executors.newSingleThreadExecutor()
                    controller.setEnabledUseCases(CameraController.IMAGE_ANALYSIS)
                    controller.setImageAnalysisAnalyzer(executor, analyzer)
                    controller.bindToLifecycle(lifecycleOwner)
                    ScannerDisposable(this, analyzer, executor, controller)
                }
                // The factory runs once: it attaches the controller, which gives the preview its
                // frames, and stores the view for viewQuad.
                AndroidView(
                    factory = { PreviewView(it).apply { this.controller = controller; previewView = this } },
                    modifier = Modifier.fillMaxSize(),
                )
            }
            val quad = track.quad
            if (quad.size >= 4) {
                // Alpha grows with progress: 0 gives 0.4, 0.5 gives 0.4 + 0.3 = 0.7, and 1 gives
                // 1.0.
                val color = if (track.locked) MaterialTheme.colorScheme.primary else Color.White
                val alpha = 0.4f + 0.6f * track.progress
                Canvas(Modifier.fillMaxSize()) {
                    val path = Path().apply {
                        moveTo(quad[0].x, quad[0].y)
                        quad.drop(1).forEach { lineTo(it.x, it.y) }
                        close()
                    }
                    drawPath(path, color.copy(alpha = alpha), style = Stroke(width = 4.dp.toPx()))
                }
            }
            Text(
                prompt,
                color = Color.White,
                style = MaterialTheme.typography.bodyLarge,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .safeDrawingPadding()
                    .padding(24.dp)
                    .background(Color.Black.copy(alpha = 0.55f), RoundedCornerShape(12.dp))
                    .padding(horizontal = 16.dp, vertical = 10.dp),
            )
            IconButton(onClick = onClose, modifier = Modifier.align(Alignment.TopStart).safeDrawingPadding().padding(8.dp)) {
                Icon(Icons.Outlined.Close, contentDescription = "Закрыть", tint = Color.White)
            }
        }
    }
}

/** The detection's image-space corners in the preview's coordinates; as they are before the preview has laid out. */
@SuppressLint("UnsafeOptInUsageError")
private fun viewQuad(detection: QrCodeAnalyzer.RawDetection, view: PreviewView?): List<Offset> {
    // mapPoints rewrites its array in place, so the copy keeps the detection's points unchanged.
    val pts = detection.points.copyOf()
    // With no view or no output transform yet, the points are left unmapped.
    view?.outputTransform?.let { CoordinateTransform(detection.sourceTransform, it).mapPoints(pts) }
    // The array holds x, y pairs: six floats [x0, y0, x1, y1, x2, y2] give three Offsets, and an
    // odd trailing float is dropped by the integer division.
    return List(pts.size / 2) { Offset(pts[it * 2], pts[it * 2 + 1]) }
}
