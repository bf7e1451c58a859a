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
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        runMainLooper(3_000)
        val texts = screenTexts(activity)
        assertTrue(texts.toString(), "Добро пожаловать" in texts)
        assertTrue(texts.toString(), "Добавить подписку" in texts)
    }
}
