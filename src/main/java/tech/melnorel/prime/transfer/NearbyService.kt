/*
 * Runs nearby TV discovery inside a foreground service and mirrors the devices it finds into the
 * transfer notification. Each start command puts the service in the foreground, starts
 * NearbyDiscovery and, once per service instance, launches a collector of its device list on a
 * coroutine scope. A stop action or onDestroy stops discovery, and onDestroy also cancels the
 * scope.
 */
package tech.melnorel.prime.transfer

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import tech.melnorel.prime.core.LogBus
import tech.melnorel.prime.service.Notifications

/**
 * Foreground-service фонового поиска телевизоров. Держит [NearbyDiscovery]
 * запущенным и синхронизирует найденные устройства с уведомлением. На выходе
 * [onDestroy] останавливает discovery и отменяет job коллектора.
 */
internal class NearbyService : Service() {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Keeps a repeated onStartCommand on the same instance from launching a second collector.
     */
    private var observing = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        Notifications.ensureChannels(this)
        Notifications.ensureTransferChannel(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            shutdown()
            return START_NOT_STICKY
        }
        // Runs on every start except the stop action, so the service reaches the foreground after
        // startForegroundService.
        startForeground(
            Notifications.ID_TRANSFER,
            Notifications.transferNotification(this, null, true),
        )
        NearbyDiscovery.start(this)
        if (!observing) {
            observing = true
            scope.launch {
                NearbyDiscovery.devices.collect(TransferDevicesCollector(this@NearbyService))
            }
        }
        // Asks the system to recreate the service if it is killed, while the stop action returns
        // START_NOT_STICKY instead.
        return START_STICKY
    }

    private fun shutdown() {
        NearbyDiscovery.stop()
        // Any exception here is swallowed, so stopSelf below still runs.
        runCatching { stopForeground(STOP_FOREGROUND_REMOVE) }
        stopSelf()
    }

    override fun onDestroy() {
        NearbyDiscovery.stop()
        // Cancelling the scope also ends the device collector launched in onStartCommand.
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        const val ACTION_STOP = "tech.melnorel.prime.action.STOP_NEARBY"

        /** Поднимает foreground-service для фонового discovery телевизоров. */
        fun start(context: Context) {
            runCatching {
                ContextCompat.startForegroundService(
                    context,
                    Intent(context, NearbyService::class.java),
                )
            }.onFailure { LogBus.warn("Фоновый поиск телевизоров недоступен: ${it.message}") }
        }

        /** Останавливает сервис фонового discovery. */
        fun stop(context: Context) {
            runCatching { context.stopService(Intent(context, NearbyService::class.java)) }
        }
    }
}
