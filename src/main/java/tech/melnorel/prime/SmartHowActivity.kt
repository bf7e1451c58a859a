/*
 * Shows the smart-connect explanation screen under a header whose back action closes the activity.
 * The theme follows the live settings, so a change of theme mode recomposes the page. On TV the
 * screen is held in landscape.
 */
package tech.melnorel.prime

import android.content.pm.ActivityInfo
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import tech.melnorel.prime.data.SettingsStore
import tech.melnorel.prime.ui.components.ScreenHeader
import tech.melnorel.prime.ui.theme.PrimeTheme
import tech.melnorel.prime.util.TvDetect

// Page explaining how smart connect works; forced to landscape on TV.
class SmartHowActivity : ComponentActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    enableEdgeToEdge()
    // The settings flow is read inside setContent below, so the store is initialised first.
    SettingsStore.init(this)
    val isTv = TvDetect.isTv(this)
    // Orientation is requested before setContent, so the content is only composed for the forced
    // landscape layout.
    if (isTv) requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
    setContent {
      // Collection pauses while the activity is below STARTED and resumes with the latest
      // settings.
      val settings by SettingsStore.settings.collectAsStateWithLifecycle()
      PrimeTheme(themeMode = settings.theme, isTv = isTv) {
        Scaffold(
          topBar = { ScreenHeader("Как работает умное подключение", onBack = ::finish) },
          containerColor = MaterialTheme.colorScheme.background,
        ) { pad ->
          SmartHowTab(Modifier.fillMaxSize().padding(pad))
        }
      }
    }
  }

  /**
   * The header's back action calls this method, so closing from there uses a fade instead of the
   * default window animation.
   */
  override fun finish() {
    super.finish()
    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
  }
}
