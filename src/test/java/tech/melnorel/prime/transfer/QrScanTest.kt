/*
 * Feeds a synthetic camera frame carrying a ZXing-drawn QR code through QrCodeAnalyzer and passes
 * each detection to QrTracker, as the scanner does. The same frame is analysed LOCK_AFTER_FRAMES
 * times with timestamps 100 ms apart, after which the tracker must be locked on the encoded text
 * with its quad on the code's corners, and every frame must have been closed once.
 */
package tech.melnorel.prime.transfer

import android.graphics.Rect
import android.media.Image
import android.os.Looper
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.impl.TagBundle
import androidx.camera.core.impl.utils.ExifData
import androidx.compose.ui.geometry.Offset
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tech.melnorel.prime.ui.scanner.QrCodeAnalyzer
import tech.melnorel.prime.ui.scanner.QrTracker

/** The scanner's pipeline on a camera frame made with ZXing: analyzer, then tracker. */
@RunWith(RobolectricTestRunner::class)
class QrScanTest {
    private val w = 320
    private val h = 240
    /**
     * The row stride of 384 is wider than the 320-pixel width, so the analyzer has to step rows by
     * stride rather than by width.
     */
    private val stride = 384

    @Test
    fun analyzerDecodesAZxingQrFrameAndTrackerLocksOnIt() {
        val text = TransferProtocol.qrUri("tv.lan", 40123, "Гостиная", "123456")
        val qr = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200)
        // Every byte is -1, which is 255 as an unsigned luma value, so the frame starts white and
        // dark modules are set to 0.
        val luma = ByteArray(stride * h) { -1 }
        // The 200×200 code is drawn 60 pixels in and 20 down; module (0, 0) lands at index 20 ×
        // 384 + 60 = 7740, and the code ends at x 260 and y 220, inside the frame.
        for (y in 0 until qr.height) for (x in 0 until qr.width) if (qr[x, y]) luma[(y + 20) * stride + x + 60] = 0
        val analyzer = QrCodeAnalyzer()
        val tracker = QrTracker()
        var closed = 0
        var state = QrTracker.State()
        repeat(QrTracker.LOCK_AFTER_FRAMES) { i ->
            analyzer.analyze(frame(luma) { closed++ })
            // Idling the main looper after each frame lets the detection value be read after any
            // work posted to the main thread.
            shadowOf(Looper.getMainLooper()).idle()
            val d = analyzer.detection.value!!
            // points is a flat x, y array, so its pairs become Offsets; the timestamp grows by 100
            // ms with each frame.
            state = tracker.update(d.value, List(d.points.size / 2) { Offset(d.points[it * 2], d.points[it * 2 + 1]) }, i * 100L)
        }
        assertTrue(state.locked)
        assertEquals(text, state.value)
        // onClose runs once per closed frame, so this checks the analyzer closed each frame.
        assertEquals(QrTracker.LOCK_AFTER_FRAMES, closed)
        // The quad's top-left and bottom-right corners sit on the code's own.
        val (left, top, width, height) = qr.enclosingRectangle.toList()
        assertEquals(60f + left, state.quad[0].x, 3f)
        assertEquals(20f + top, state.quad[0].y, 3f)
        assertEquals(60f + left + width, state.quad[2].x, 3f)
        assertEquals(20f + top + height, state.quad[2].y, 3f)
    }

    /**
     * ImageProxy reports no planes of its own, so the luma data is reachable only through
     * getImage's Image and its single plane with pixel stride 1.
     */
    private fun frame(luma: ByteArray, onClose: () -> Unit): ImageProxy {
        val plane = object : Image.Plane() {
            override fun getRowStride() = stride
            override fun getPixelStride() = 1
            override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(luma)
        }
        val image = object : Image() {
            override fun getFormat() = 35
            override fun getWidth() = w
            override fun getHeight() = h
            override fun getTimestamp() = 0L
            override fun getTransform() = 0
            override fun getScalingMode() = 0
            override fun getPlanes() = arrayOf(plane)
            override fun close() = Unit
        }
        val info = object : ImageInfo {
            override fun getTagBundle(): TagBundle = TagBundle.emptyBundle()
            override fun getTimestamp() = 0L
            override fun getRotationDegrees() = 0
            override fun populateExifData(exifBuilder: ExifData.Builder) = Unit
        }
        return object : ImageProxy {
            /**
             * Only the proxy's close reports back to the test; closing the inner Image does
             * nothing.
             */
            override fun close() = onClose()
            override fun getCropRect() = Rect(0, 0, w, h)
            override fun setCropRect(rect: Rect?) = Unit
            override fun getFormat() = 35
            override fun getHeight() = h
            override fun getWidth() = w
            override fun getPlanes(): Array<ImageProxy.PlaneProxy> = emptyArray()
            override fun getImageInfo() = info
            override fun getImage() = image
        }
    }
}
