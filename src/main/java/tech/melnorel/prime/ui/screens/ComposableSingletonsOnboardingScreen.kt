/*
 * Provides one reusable composable that shows a lock icon, a small gap and a centered prompt to
 * add a subscription. As a RowScope extension, it can only be called inside row-like content such
 * as a button's slot.
 */
package tech.melnorel.prime.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

object ComposableSingletonsOnboardingScreen {
  val addSubscriptionPrompt: @Composable RowScope.() -> Unit = @Composable {
      // A null contentDescription marks the lock as decorative, so accessibility services read
      // only the text that follows.
      Icon(imageVector = Icons.Outlined.Lock, contentDescription = null, modifier =
          Modifier.size(20.dp))
      Spacer(modifier = Modifier.width(10.dp))
      Text(text = "Добавьте вашу подписку MELNOREL Prime", style =
          MaterialTheme.typography.titleSmall, textAlign = TextAlign.Center)
  }
}
