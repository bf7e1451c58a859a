package tech.melnorel.prime.ui.scanner

import android.annotation.SuppressLint

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.view.transform.ImageProxyTransformFactory
import androidx.camera.view.transform.OutputTransform

import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * ML Kit barcode analyzer for CameraX, restricted to QR codes.
 *
 * Each processed frame publishes a [RawDetection] carrying the QR's value, its IMAGE-space corner
 * points and the [OutputTransform] for the analyzed buffer, or null when no usable QR was found.
 * The ImageProxy is closed once processing completes.
 */
class QrCodeAnalyzer : ImageAnalysis.Analyzer {

    /** A detected QR value with its corner points as interleaved x,y pairs in image space. */
    class RawDetection(
        val value: String,
        val points: FloatArray,
        val sourceTransform: OutputTransform,
        val atMs: Long,
    )

    private val scanner: BarcodeScanner = BarcodeScanning.getClient(
        BarcodeScannerOptions.Builder()
            .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
            .build(),
    )

    /**
     * Rotation-aware transform, so it matches the rotation degrees passed to InputImage and the
     * corner points that come back in that space.
     */
    private val transformFactory = ImageProxyTransformFactory().apply { setUsingRotationDegrees(true) }

    /**
     * RawDetection uses reference equality, so every new detection emits even when the value is
     * identical, while repeated nulls emit only once.
     */
    private val _detection = MutableStateFlow<RawDetection?>(null)
    val detection: StateFlow<RawDetection?> = _detection.asStateFlow()

    @Volatile
    private var closed = false

    @SuppressLint("UnsafeOptInUsageError")
    override fun analyze(imageProxy: ImageProxy) {
        // After close(), frames are still closed so CameraX keeps delivering, but they skip the
        // scanner.
        if (closed) {
            imageProxy.close()
            return
        }
        val mediaImage = imageProxy.image
        if (mediaImage == null) {
            imageProxy.close()
            return
        }
        // Capture the transform while the proxy is still open.
        val transform = transformFactory.getOutputTransform(imageProxy)
        // If InputImage creation throws, the frame is dropped and closed instead of failing the
        // analyzer thread.
        val input = runCatching { InputImage.fromMediaImage(mediaImage, imageProxy.imageInfo.rotationDegrees) }
            .getOrNull()
        if (input == null) {
            imageProxy.close()
            return
        }
        scanner.process(input)
            .addOnSuccessListener { barcodes -> publish(barcodes, transform) }
            .addOnFailureListener { _detection.value = null }
            // MUST close: drains the proxy for the next frame, on both success and failure.
            .addOnCompleteListener { imageProxy.close() }
    }

    private fun publish(barcodes: List<Barcode>, sourceTransform: OutputTransform) {
        val qr = barcodes.firstOrNull {
            it.format == Barcode.FORMAT_QR_CODE && !it.rawValue.isNullOrBlank() && (it.cornerPoints?.size ?: 0) >= 4
        }
        val value = qr?.rawValue
        val pts = qr?.cornerPoints
        // Repeats the filter so value and pts are smart-cast to non-null.
        if (qr == null || value.isNullOrBlank() || pts == null || pts.size < 4) {
            _detection.value = null
            return
        }
        // Corner k goes to [2k] and [2k+1], so (10,20),(50,20),… becomes [10,20,50,20,…].
        val raw = FloatArray(pts.size * 2).also { arr ->
            pts.forEachIndexed { i, p ->
                arr[i * 2] = p.x.toFloat()
                arr[i * 2 + 1] = p.y.toFloat()
            }
        }
        // The timestamp is wall-clock time at publish, not the frame's capture time.
        _detection.value = RawDetection(value, raw, sourceTransform, System.currentTimeMillis())
    }

    fun close() {
        if (closed) return
        closed = true
        runCatching { scanner.close() }
    }
}
