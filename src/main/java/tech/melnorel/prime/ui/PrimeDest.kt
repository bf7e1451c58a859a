/*
 * Fixes nine constants, each tying a Russian label string to an outlined Material icon. Consumers
 * read both properties straight from a constant, and declaration order sets each ordinal and the
 * order of entries.
 */
package tech.melnorel.prime.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Article
import androidx.compose.material.icons.outlined.Cloud
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Public
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Speed
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Navigation destinations, each with the [label] and [icon] shown for it.
 */
enum class PrimeDest(val label: String, val icon: ImageVector) {
    HOME("Главная", Icons.Outlined.Home),
    SERVERS("Сервера", Icons.Outlined.Public),
    SUBSCRIPTION("Подписка", Icons.Outlined.Cloud),
    SPEED("Скорость", Icons.Outlined.Speed),
    LOGS("Журнал", Icons.Outlined.Article),
    SETTINGS("Настройки", Icons.Outlined.Settings),
    /**
     * Its label is shorter than the title of PrimeScreen.ADVANCED, which adds a second word.
     */
    ADVANCED("Продвинутые", Icons.Outlined.Tune),
    ABOUT("О приложении", Icons.Outlined.Info),
    /**
     * The semicolon closes the constant list before the empty body.
     */
    LICENSES("Лицензии", Icons.Outlined.Description);
}
