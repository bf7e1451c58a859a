/*
 * Turns two explicit broadcast actions into CoreRuntime calls: connect and disconnect. Each branch
 * initializes CoreRuntime with the application context before calling it, and any other action,
 * including a null one, is ignored. Connect reads the current settings synchronously on the
 * receiving thread. In VPN mode without a prepared permission, it logs a warning and posts an
 * alert instead of connecting.
 */
package tech.melnorel.prime.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import tech.melnorel.prime.core.LogBus
import tech.melnorel.prime.data.SettingsStore
import tech.melnorel.prime.data.model.CoreMode

/**
 * Принимает явные действия подключения и отключения ядра.
 */
class CoreActionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            ACTION_CONNECT -> {
                CoreRuntime.init(context.applicationContext)
                // В режиме VPN без выданного разрешения не подключаемся — только подсказка пользователю.
                if (SettingsStore.current.coreMode != CoreMode.VPN || VpnController.isPrepared(context)) {
                    CoreRuntime.connect(context, true)
                } else {
                    LogBus.warn("Нет разрешения VPN - откройте Prime, чтобы выдать его")
                    Notifications.alert(
                        context,
                        "Prime",
                        "Откройте Prime и выдайте разрешение VPN",
                    )
                }
            }
            ACTION_DISCONNECT -> {
                CoreRuntime.init(context.applicationContext)
                // Disconnect runs in every core mode, with no permission check.
                CoreRuntime.disconnect(context)
            }
        }
    }

    companion object {
        /**
         * Senders must use exactly these strings, because onReceive matches them with equality.
         */
        const val ACTION_CONNECT = "tech.melnorel.prime.action.CONNECT"
        const val ACTION_DISCONNECT = "tech.melnorel.prime.action.DISCONNECT"
    }
}
