/*
 * Stand-in for ML Kit barcode scanning (com.google.mlkit:barcode-scanning), whose detector is
 * native code that can't run here. It hands the frame's luminance to ZXing, which finds and decodes
 * QR codes, and answers through a real play-services Task as ML Kit does.
 */
package com.google.mlkit.vision.barcode

import android.graphics.Point
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.decoder.Decoder
import com.google.zxing.qrcode.detector.Detector
import java.io.Closeable
import kotlin.math.roundToInt

interface BarcodeScanner : Closeable {
    fun process(image: InputImage): Task<List<Barcode>>
}

class BarcodeScannerOptions private constructor(internal val formats: Int) {
    class Builder {
        private var formats = 0

        fun setBarcodeFormats(format: Int, vararg moreFormats: Int): Builder = apply {
            formats = moreFormats.fold(format) { all, f -> all or f }
        }

        fun build() = BarcodeScannerOptions(formats)
    }
}

object BarcodeScanning {
    @JvmStatic
    fun getClient(options: BarcodeScannerOptions): BarcodeScanner = QrScanner(options.formats)
}

/** Decodes QR codes only: a scanner asked for no QR finds nothing. */
private class QrScanner(private val formats: Int) : BarcodeScanner {

    override fun process(image: InputImage): Task<List<Barcode>> =
        Tasks.forResult(if (formats and Barcode.FORMAT_QR_CODE == 0) emptyList() else listOfNotNull(decode(image)))

    override fun close() = Unit

    private fun decode(image: InputImage): Barcode? = try {
        val source = PlanarYUVLuminanceSource(
            image.luminance, image.width, image.height, 0, 0, image.width, image.height, false,
        )
        val detected = Detector(HybridBinarizer(source).blackMatrix).detect()
        val text = Decoder().decode(detected.bits).text
        // ZXing gives the finder pattern centres: bottom-left, top-left, top-right. Each sits 3.5
        // modules in from its corner, and top-left to top-right spans (modules - 7) modules.
        val (bl, tl, tr) = detected.points
        val k = 3.5f / (detected.bits.width - 7)
        val ax = (tr.x - tl.x) * k
        val ay = (tr.y - tl.y) * k
        val bx = (bl.x - tl.x) * k
        val by = (bl.y - tl.y) * k
        val corners = floatArrayOf(
            tl.x - ax - bx, tl.y - ay - by,
            tr.x + ax - bx, tr.y + ay - by,
            tr.x + bl.x - tl.x + ax + bx, tr.y + bl.y - tl.y + ay + by,
            bl.x - ax + bx, bl.y - ay + by,
        )
        Barcode(Barcode.FORMAT_QR_CODE, text, Array(4) { upright(corners[it * 2], corners[it * 2 + 1], image) })
    } catch (e: ReaderException) {
        null
    }

    /** A point of the buffer in the image turned upright by its rotation, as ML Kit reports it. */
    private fun upright(x: Float, y: Float, image: InputImage): Point = when ((image.rotationDegrees % 360 + 360) % 360) {
        90 -> Point((image.height - y).roundToInt(), x.roundToInt())
        180 -> Point((image.width - x).roundToInt(), (image.height - y).roundToInt())
        270 -> Point(y.roundToInt(), (image.width - x).roundToInt())
        else -> Point(x.roundToInt(), y.roundToInt())
    }
}
