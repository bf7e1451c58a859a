package tech.melnorel.prime.ui

import android.content.pm.PackageManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.TextLayoutResult
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tech.melnorel.prime.SmartHowActivity
import tech.melnorel.prime.composeRoots
import tech.melnorel.prime.runMainLooper

/** A screen opens in the app's theme on a phone and, with type a quarter larger, on a TV. */
@RunWith(RobolectricTestRunner::class)
class ThemeTest {
    @Test
    fun tvScalesTheThemeTypography() {
        val phone = titleSize()
        RuntimeEnvironment.setQualifiers("+land-television")
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        assertEquals(phone * 1.25f, titleSize(), 0.01f)
    }

    /** Font size in sp of the header title of the smart-connect page. */
    private fun titleSize(): Float {
        val controller = Robolectric.buildActivity(SmartHowActivity::class.java).setup()
        val activity = controller.get()
        runMainLooper(500)
        val node = composeRoots(activity.window.decorView).flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = false) }.first { n ->
            n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == "Как работает умное подключение" } == true
        }
        val layout = mutableListOf<TextLayoutResult>()
        node.config[SemanticsActions.GetTextLayoutResult].action!!.invoke(layout)
        // What is left on the main looper runs before Robolectric drops it, so later screens of
        // the same run still update.
        controller.pause().stop().destroy()
        runMainLooper(500)
        return layout[0].layoutInput.style.fontSize.value
    }
}
