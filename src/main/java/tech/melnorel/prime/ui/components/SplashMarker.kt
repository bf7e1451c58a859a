package tech.melnorel.prime.ui.components

import android.content.Context
import java.io.File

/** Detects first launch through a marker file, so the splash screen can be shown just once. */
object SplashMarker {
    private const val FILE_NAME = ".prime_splash_seen"

    fun isFirstRun(context: Context): Boolean =
        !File(context.filesDir, FILE_NAME).exists()

    fun markSeen(context: Context) {
        // If the file cannot be created, the error is ignored and the splash shows again next
        // launch.
        runCatching { File(context.filesDir, FILE_NAME).createNewFile() }
    }
}
