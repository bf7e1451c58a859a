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

/** Runs the main looper for [millis] of its clock, letting background threads work between steps. */
fun runMainLooper(millis: Long) {
    var left = millis
    while (left > 0) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(minOf(left, 100)))
        Thread.sleep(10)
        left -= 100
    }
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
    fun views(view: View) {
        if (view is RootForTest) walk(view.semanticsOwner.unmergedRootSemanticsNode)
        if (view is ViewGroup) for (i in 0 until view.childCount) views(view.getChildAt(i))
    }
    views(activity.window.decorView)
    return out
}
