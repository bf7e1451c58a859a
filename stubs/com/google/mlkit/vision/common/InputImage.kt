/*
 * Stand-in for ML Kit's InputImage (com.google.mlkit:vision-common), which can't be had here: keeps
 * a copy of a camera frame's luminance (Y) plane and its rotation for the barcode stand-in.
 */
package com.google.mlkit.vision.common

import android.media.Image

class InputImage private constructor(
    val width: Int,
    val height: Int,
    val rotationDegrees: Int,
    /** width * height bytes, row after row. */
    internal val luminance: ByteArray,
) {
    companion object {
        @JvmStatic
        fun fromMediaImage(image: Image, rotationDegrees: Int): InputImage {
            val plane = image.planes[0]
            val buffer = plane.buffer
            val w = image.width
            val h = image.height
            val luminance = ByteArray(w * h)
            for (y in 0 until h) {
                for (x in 0 until w) luminance[y * w + x] = buffer.get(y * plane.rowStride + x * plane.pixelStride)
            }
            return InputImage(w, h, rotationDegrees, luminance)
        }
    }
}
