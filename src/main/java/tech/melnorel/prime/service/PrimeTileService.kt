/*
 * Quick Settings tile that shows and toggles the same CoreRuntime connection the app uses. Each
 * time the tile starts listening, and after each click, the tile is redrawn from
 * CoreRuntime.state. A click disconnects when connected or busy, and connects directly when VPN
 * mode is off or consent is already granted. Otherwise it opens MainActivity with a
 * connect-request extra.
 */
package tech.melnorel.prime.service

import android.app.PendingIntent
import android.content.Intent
import android.graphics.drawable.Icon
import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import tech.melnorel.prime.MainActivity
import tech.melnorel.prime.R
import tech.melnorel.prime.data.SettingsStore
import tech.melnorel.prime.data.model.CoreMode

/**
 * Плитка быстрых настроек. Управляет тем же VPN через [CoreRuntime], что и приложение.
 */
class PrimeTileService : TileService() {

    override fun onStartListening() {
        super.onStartListening()
        updateTile()
    }

    override fun onClick() {
        super.onClick()
        CoreRuntime.init(applicationContext) // поднимает данные, если процесс развёрнут плиткой
        val s = CoreRuntime.state.value
        // Busy counts as on, so a click while a connection is in progress calls disconnect rather
        // than a second connect.
        if (s.connected || s.busy) {
            CoreRuntime.disconnect(this)
            // Redraws right away from whatever state CoreRuntime holds once the call returns.
            updateTile()
        } else if (SettingsStore.current.coreMode != CoreMode.VPN || VpnController.isPrepared(this)) {
            CoreRuntime.connect(this, skipPermissionCheck = true) // без окна; VPN разрешён или не нужен
            updateTile()
        } else {
            // Тайл не может попросить системное разрешение VpnService — открываем приложение.
            openApp()
        }
    }

    private fun updateTile() {
        // qsTile can be null when the tile is not bound, and then the refresh is skipped.
        val tile = qsTile ?: return
        val s: CoreRuntime.State = CoreRuntime.state.value
        // Only connected maps to active; a busy tile stays inactive and shows its state through
        // the subtitle.
        tile.state = if (s.connected) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
        tile.icon = Icon.createWithResource(this, R.drawable.ic_stat_prime)
        tile.label = "Prime"
        // Tile.subtitle exists only from API 29, so older systems show just the label and the
        // active state.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Order matters: connected wins over busy, so connected and busy together show the
            // profile name.
            tile.subtitle = when {
                s.connected -> s.profileName
                s.busy -> "Подключение…"
                s.mode == CoreMode.PROXY -> "Прокси выключен"
                else -> "Нажмите, чтобы подключиться"
            }
        }
        // Changes made to the Tile object take effect only after this call.
        tile.updateTile()
    }

    private fun openApp() {
        val intent = Intent(this, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // Marks the launch as a connect request coming from the tile.
            putExtra("tech.melnorel.prime.extra.REQUEST_CONNECT", true)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) { // API 34 меняет сигнатуру startActivityAndCollapse на PendingIntent
            // FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent with request
            // code 10.
            val pi = PendingIntent.getActivity(
                this, 10, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            startActivityAndCollapse(pi)
        } else {
            @Suppress("DEPRECATION")
            startActivityAndCollapse(intent)
        }
    }
}
