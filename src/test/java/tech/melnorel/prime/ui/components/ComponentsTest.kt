/*
 * Mounts one screen or component at a time in a bare ComponentActivity under PrimeTheme and works
 * it through Compose semantics as a user would. A test finds a clickable node by its text, invokes
 * its click or set-text action, then runs the main looper. Node lookup walks every window
 * WindowManagerGlobal holds, so dialogs and dropdown lists in their own windows are found too.
 * Results are read from SettingsStore, LogBus, the visible texts, or, for flag badges, the
 * rectangles recorded by Robolectric's legacy canvas. show() records the activity in screen, and
 * closeScreen() tears it down after each test.
 */
package tech.melnorel.prime.ui.components

import android.app.Application
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.RectF
import android.view.WindowManagerGlobal
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCanvas
import org.robolectric.shadows.ShadowLegacyCanvas
import tech.melnorel.prime.core.LogBus
import tech.melnorel.prime.data.SettingsStore
import tech.melnorel.prime.composeRoots
import tech.melnorel.prime.runMainLooper
import tech.melnorel.prime.ui.PrimeViewModel
import tech.melnorel.prime.ui.screens.AdvancedScreen
import tech.melnorel.prime.ui.screens.LogsScreen
import tech.melnorel.prime.ui.screens.SettingsScreen
import tech.melnorel.prime.ui.theme.PrimeTheme

/** The rows, chips and dialogs driven through the screens that use them, as a user taps them. */
@RunWith(RobolectricTestRunner::class)
class ComponentsTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * One view model per test instance, used by every screen that test shows.
     */
    private val vm = PrimeViewModel(app)
    /**
     * Set by show() and cleared by closeScreen(); null when nothing is shown.
     */
    private var screen: ActivityController<ComponentActivity>? = null

    /** Closes the screen and runs its last frames; one left pending kept later tests from recomposing. */
    @After
    fun closeScreen() {
        // The safe calls make this do nothing when no screen is open.
        screen?.pause()?.stop()?.destroy()
        screen = null
        runMainLooper(500)
    }

    @Test
    fun settingsSwitchRowStoresTheToggleAndPlainNavRowTakesNoTap() {
        show { SettingsScreen(vm, {}, {}) }
        // Reads the flag before the tap, so the test passes whichever way the switch started.
        val before = SettingsStore.current.startOnBoot
        tap("Подключаться при загрузке")
        waitFor { SettingsStore.current.startOnBoot != before }
        // A NavRow without onClick is plain text.
        assertTrue(nodes().none { "Версия" in it.texts() && SemanticsActions.OnClick in it.config })
    }

    @Test
    fun advancedSelectRowStoresThePickedOption() {
        show { AdvancedScreen(vm) }
        // Picks an option that differs from the stored MTU, so the store must change.
        val pick = if (SettingsStore.current.mtu == 1280) "9000" else "1280"
        tap("MTU интерфейса")
        tap(pick)
        waitFor { SettingsStore.current.mtu.toString() == pick }
        // The list has closed and the row shows the pick.
        assertEquals(1, texts().count { it == pick })
    }

    @Test
    fun advancedDnsDialogStoresTheTrimmedTextAndRefusesBlank() {
        show { AdvancedScreen(vm) }
        tap("Удалённый DNS")
        // Blank input leaves Save disabled.
        type("  ")
        assertTrue(SemanticsProperties.Disabled in node("Сохранить").config)
        // Outer spaces must be trimmed before saving, and afterwards the dialog is gone.
        type(" https://dns.example/q ")
        tap("Сохранить")
        waitFor { SettingsStore.current.dnsRemote == "https://dns.example/q" }
        assertFalse("Сохранить" in texts())
    }

    @Test
    fun advancedAppPickerStoresTheTickedApps() {
        val pkg = "com.example.reader"
        // Installs a package with a label, so the picker has an entry to tick.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = "Читалка" }
        })
        show { AdvancedScreen(vm) }
        tap("Не проходят через туннель")
        // The app list fills in after the picker opens, so the test waits for the label.
        waitFor { "Читалка" in texts() }
        tap("Читалка")
        tap("Готово")
        waitFor { pkg in SettingsStore.current.excludedPackages }
    }

    @Test
    fun logsChipFiltersTheLines() {
        // Clears older lines, so only the two written here can show.
        LogBus.clear()
        LogBus.error("core failed")
        LogBus.app("app started")
        show { LogsScreen(vm) }
        waitFor { "app started" in texts() }
        // The errors chip must hide the app line and mark itself selected.
        tap("Ошибки")
        assertTrue("core failed" in texts())
        assertFalse(texts().toString(), "app started" in texts())
        assertEquals(true, node("Ошибки").config.getOrNull(SemanticsProperties.Selected))
    }

    @Test
    fun flagBadgesDrawTheirStripesAcross() {
        /** The rects that the badge for [code] draws, and its size, taken from its hairline border. */
        fun rects(code: String): Pair<List<ShadowCanvas.RectPaintHistoryEvent>, RectF> {
            show { FlagBadge(code) }
            val view = screen!!.get().window.decorView
            val canvas = Canvas(Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888))
            view.draw(canvas)
            closeScreen()
            val drawn = Shadow.extract<ShadowLegacyCanvas>(canvas)
            val all = (0 until drawn.rectPaintHistoryCount).map { drawn.getDrawnRect(it) }
            return all to all.last().rect
        }
        // United Arab Emirates: the green band runs across the top.
        val (ae, aeSize) = rects("AE")
        // Exactly one rect uses that paint colour.
        val green = ae.single { it.paint.color == 0xFF00732F.toInt() }
        // The band spans the full width and starts at the top edge.
        assertEquals(listOf(aeSize.width(), 0f), listOf(green.rect.width(), green.top))
        assertTrue(green.bottom < aeSize.height() / 2)
        // Greece: blue top stripe, the first white stripe below it.
        val (gr, grSize) = rects("GR")
        // Full-width white rects; the topmost must start one ninth of the height down, below the
        // first stripe.
        val white = gr.filter { it.paint.color == android.graphics.Color.WHITE && it.rect.width() == grSize.width() }
        assertEquals(grSize.height() / 9, white.minOf { it.top }, 0.01f)
    }

    private fun show(content: @Composable () -> Unit) {
        val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        screen = controller
        controller.get().setContent { PrimeTheme(content = content) }
        runMainLooper(500)
    }

    /** Every merged semantics node of every window: the screen, its dialogs and popups. */
    private fun nodes(): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        // Adds the node, then its children depth first.
        fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
        // Takes each window's root view and the Compose roots inside it.
        WindowManagerGlobal.getInstance().windowViews.flatMap(::composeRoots).forEach { walk(it.semanticsOwner.rootSemanticsNode) }
        return out
    }

    /**
     * A node's texts, or an empty list if it has none.
     */
    private fun SemanticsNode.texts() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

    private fun texts() = nodes().flatMap { it.texts() }

    private fun node(text: String) =
        nodes().firstOrNull { text in it.texts() && SemanticsActions.OnClick in it.config }
            ?: error("$text not in ${texts()}")

    private fun tap(text: String) {
        // Calls the click action directly, with no touch events, then runs 400 ms of looper for
        // recomposition and store writes.
        node(text).config[SemanticsActions.OnClick].action!!.invoke()
        runMainLooper(400)
    }

    private fun type(text: String) {
        // Replaces the whole text of the first editable node.
        nodes().first { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText].action!!
            .invoke(AnnotatedString(text))
        runMainLooper(200)
    }

    private fun waitFor(condition: () -> Boolean) {
        // Up to 50 checks, 200 ms of looper apart, about 10 s in all.
        repeat(50) { if (condition()) return; runMainLooper(200) }
        assertTrue("condition not met in time: ${texts()}", condition())
    }
}
