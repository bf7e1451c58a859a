package tech.melnorel.prime.ui.scanner

import androidx.camera.view.LifecycleCameraController
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

import java.util.concurrent.ExecutorService

/** Unbinds the camera, closes the analyzer and shuts down its executor on dispose. */
class ScannerDisposable(
    private val scope: DisposableEffectScope,
    private val analyzer: QrCodeAnalyzer,
    private val executor: ExecutorService,
    private val camController: LifecycleCameraController,
) : DisposableEffectResult {
    /**
     * Unbinding first stops new frames, and shutdown() still runs queued analyze calls, which the
     * closed flag turns into plain proxy closes.
     */
    override fun dispose() {
        runCatching { camController.unbind() }
        analyzer.close()
        executor.shutdown()
    }
}
