/*
 * Holds two constants, each giving a label and an outlined icon, matching the first two entries of
 * PrimeDest exactly.
 */
package tech.melnorel.prime.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Public
import androidx.compose.ui.graphics.vector.ImageVector

enum class PrimeTab(val label: String, val icon: ImageVector) {
    HOME("Главная", Icons.Outlined.Home),
    SERVERS("Сервера", Icons.Outlined.Public),
}
