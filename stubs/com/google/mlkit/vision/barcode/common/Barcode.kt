/*
 * Stand-in for ML Kit's Barcode (com.google.mlkit:barcode-scanning), which can't be had here: one
 * decoded code with its format, text and corner points in the upright image.
 */
package com.google.mlkit.vision.barcode.common

import android.graphics.Point

class Barcode(
    val format: Int,
    val rawValue: String?,
    /** Top-left, top-right, bottom-right, bottom-left. */
    val cornerPoints: Array<Point>?,
) {
    companion object {
        const val FORMAT_QR_CODE = 256
    }
}
