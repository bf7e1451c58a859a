/*
 * Holds fixed composable lambdas that draw outlined Material copy and delete icons, each with a
 * spoken description; each is created once and can be passed wherever an icon slot is expected.
 */
package tech.melnorel.prime.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

object ComposableSingletonsLogsScreen {
  val copyIcon: @Composable () -> Unit = @Composable {
    Icon(imageVector = Icons.Outlined.ContentCopy, contentDescription = "Копировать")
  }

  val clearIcon: @Composable () -> Unit = @Composable {
    Icon(imageVector = Icons.Outlined.Delete, contentDescription = "Очистить")
  }
}
