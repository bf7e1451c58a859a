package tech.melnorel.prime

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OnboardingTest {
    @Test
    fun firstStartWithNoDataShowsOnboarding() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        runMainLooper(3_000)
        val texts = screenTexts(controller.get())
        assertTrue(texts.toString(), "Добро пожаловать" in texts)
        assertTrue(texts.toString(), "Добавить подписку" in texts)
        // What is left on the main looper runs before Robolectric drops it, so later screens of
        // the same run still update.
        controller.pause().stop().destroy()
        runMainLooper(500)
    }
}
