/*
 * Keeps fixed composable lambdas for a location search field's placeholder and icon, plus an icon
 * for the latency check.
 */
package tech.melnorel.prime.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Speed
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsProxiesScreen {
  val pingAllIcon: @Composable () -> Unit = @Composable {
    Icon(imageVector = Icons.Outlined.Speed, contentDescription = "Проверить задержку")
  }

  val searchPlaceholder: @Composable () -> Unit = @Composable {
    Text(text = "Поиск локации")
  }

  val searchIcon: @Composable () -> Unit = @Composable {
    // The null description marks the search icon as decorative, unlike the latency icon, which has
    // spoken text.
    Icon(imageVector = Icons.Outlined.Search, contentDescription = null)
  }
}
