package tech.melnorel.prime.ui.components

import android.net.Uri
import android.widget.VideoView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.delay
import tech.melnorel.prime.R

/**
 * Plays the bundled `res/raw/tv_welcome` clip once, fullscreen, then signals
 * completion. Uses the platform VideoView. A watchdog forces completion if the
 * clip can't play or stalls, so the intro can never hang the app.
 */
@Composable
fun TvWelcomeVideo(modifier: Modifier = Modifier, onFinished: (Boolean) -> Unit) {
    // Shared by the watchdog and both player listeners, so whichever of them runs first is the
    // only one that calls onFinished.
    val done = remember { mutableStateOf(false) }
    // Keyed on Unit, so the timer starts once when the composable enters composition and is not
    // restarted by recomposition.
    LaunchedEffect(Unit) {
        delay(FALLBACK_MS)                       // watchdog: never block the app on the clip
        if (!done.value) {
            done.value = true
            onFinished(false)
        }
    }
    Box(modifier = modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { ctx ->
                VideoView(ctx).apply {
                    isFocusable = false
                    isFocusableInTouchMode = false
                    // Playback starts only after the player reports it is prepared; with looping
                    // off, the completion listener can fire.
                    setOnPreparedListener { mp ->
                        mp.isLooping = false
                        start()
                    }
                    setOnCompletionListener { finish(onFinished, done, played = true) }
                    // Returning true tells VideoView the error has been handled.
                    setOnErrorListener { _, _, _ ->
                        finish(onFinished, done, played = false); true
                    }
                    // Builds a resource URI from the app's package name and the raw resource id.
                    setVideoURI(Uri.parse("android.resource://${ctx.packageName}/${R.raw.tv_welcome}"))
                }
            },
            onRelease = { it.stopPlayback() },
        )
    }
}

/**
 * Example: the clip ends at 10 s, so this reports true; at 15 s the watchdog sees done and stays
 * silent.
 */
private fun finish(onFinished: (Boolean) -> Unit, done: MutableState<Boolean>, played: Boolean) {
    if (done.value) return
    done.value = true
    onFinished(played)
}

/**
 * Any clip longer than this is cut short and reported as false.
 */
private const val FALLBACK_MS = 15_000L
