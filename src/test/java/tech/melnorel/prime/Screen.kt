package tech.melnorel.prime

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Runs the main looper for [millis] of its clock, in step with real time, which background threads
 * and coroutine delays off the main looper go by.
 */
fun runMainLooper(millis: Long) {
    val start = System.currentTimeMillis()
    var done = 0L
    while (done < millis) {
        val step = minOf(millis - done, 100)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
        done += step
        Thread.sleep(maxOf(1, done - (System.currentTimeMillis() - start)))
    }
}

/** The Compose roots in the view tree under [view]. */
fun composeRoots(view: View): List<RootForTest> {
    val out = mutableListOf<RootForTest>()
    fun views(v: View) {
        if (v is RootForTest) out += v
        if (v is ViewGroup) for (i in 0 until v.childCount) views(v.getChildAt(i))
    }
    views(view)
    return out
}

/** The texts and descriptions that the Compose screens of [activity] show, in tree order. */
fun screenTexts(activity: Activity): List<String> {
    val out = mutableListOf<String>()
    fun walk(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { out += it.text }
        node.config.getOrNull(SemanticsProperties.ContentDescription)?.let { out += it }
        node.children.forEach(::walk)
    }
    composeRoots(activity.window.decorView).forEach { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
    return out
}
