/*
 * Runs the VPN (TUN) mode as an Android VpnService. A start intent puts the service in the
 * foreground, then an IO coroutine reads the active profile and settings, builds an Xray config
 * (optionally with balancer nodes), establishes the tun interface and passes its file descriptor
 * to XrayCore. Stop and revoke requests go through shutdown, while setup errors go through fail;
 * both stop the core, close the interface and stop the service. The starting flag and vpnInterface
 * are shared between main-thread callbacks and coroutines: starting keeps a second run from
 * overlapping one in progress, and vpnInterface holds the descriptor that the stop paths close.
 */
package tech.melnorel.prime.service

import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.first
import tech.melnorel.prime.core.BalancerPool
import tech.melnorel.prime.core.LogBus
import tech.melnorel.prime.core.XrayConfigBuilder
import tech.melnorel.prime.core.XrayCore
import tech.melnorel.prime.data.PrimeStore
import tech.melnorel.prime.data.SettingsStore
import tech.melnorel.prime.data.model.BalancerMode
import tech.melnorel.prime.data.model.CoreMode
import tech.melnorel.prime.data.model.PrimeSettings
import tech.melnorel.prime.data.model.locationLabel

/**
 * Сервис TUN/VPN-режима. Файловый дескриптор VPN-интерфейса передаётся
 * ядру Xray.
 */
class PrimeVpnService : VpnService() {

    /**
     * SupervisorJob keeps one failed coroutine from cancelling its siblings, and the scope itself
     * is cancelled only in onDestroy.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Set only after establish succeeds, and set back to null by every teardown path once it has
     * been closed.
     */
    private var vpnInterface: ParcelFileDescriptor? = null
    /**
     * True from startTunnel until runTunnel returns or throws. It is read in onStartCommand and
     * cleared in the coroutine's finally block.
     */
    private var starting = false

    override fun onCreate() {
        super.onCreate()
        // CoreRuntime must be ready before any start command reaches onConnecting or onError.
        CoreRuntime.init(applicationContext)
        Notifications.ensureChannels(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            TunnelActions.ACTION_STOP -> {
                shutdown()
                // NOT_STICKY, so the system does not recreate the service after an explicit stop.
                return START_NOT_STICKY
            }
            TunnelActions.ACTION_RESTART -> {
                // A start still in runTunnel is left to finish; a second run would leak its interface.
                if (!starting) scope.launch { restartTunnel() }
                return START_STICKY
            }
        }
        // Every other action starts the tunnel, including a null intent delivered by a sticky
        // restart.
        startTunnel()
        return START_STICKY
    }

    private fun startTunnel() {
        // Runs on every start command, even one the starting check then ignores, so each command
        // still enters the foreground.
        startForeground(
            Notifications.ID_TUNNEL,
            Notifications.tunnelNotification(this, "Prime", "Подключение…", false),
        )
        if (starting) return
        starting = true
        scope.launch {
            try {
                runTunnel()
            } catch (t: Throwable) {
                // Anything runTunnel does not handle itself ends here, which tears down the core
                // and the interface and stops the service.
                fail("Непредвиденная ошибка: ${t.message ?: t.javaClass.simpleName}")
            } finally {
                starting = false
            }
        }
    }

    private suspend fun restartTunnel() {
        // Останавливаем ядро, закрываем туннель и поднимаем его заново.
        XrayCore.stop()
        runCatching { vpnInterface?.close() }
        vpnInterface = null
        runTunnel()
    }

    private suspend fun runTunnel() {
        val settings = SettingsStore.current
        val store = PrimeStore.current
        val profile = store.findProfile(store.activeProfileId)
        // With no matching active profile, fail stops the service before anything has been built
        // or opened.
        if (profile == null) {
            fail("Локация не выбрана")
            return
        }
        LogBus.registerSecret(profile.address)
        CoreRuntime.onConnecting(profile, CoreMode.VPN)

        XrayCore.ensureInitialized(applicationContext)

        // Файл логов пишем свежим для каждой сессии.
        val logFile = File(filesDir, "xray-core.log")
        if (logFile.exists()) {
            runCatching { logFile.delete() }
        }

        // Errors from pool selection or from the config build end in fail while no interface
        // exists yet.
        val built = try {
            // Ноды для балансировщика берутся из пула, если он включён.
            val balancerNodes =
                if (settings.balancerMode != BalancerMode.OFF) {
                    BalancerPool.select(store.profiles, profile.id, settings.balancerMaxNodes)
                } else emptyList()
            XrayConfigBuilder.build(
                profile,
                settings,
                true,
                logFile.absolutePath,
                balancerNodes,
            )
        } catch (t: Throwable) {
            fail("Не удалось собрать конфигурацию: ${t.message ?: t.javaClass.simpleName}")
            return
        }
        LogBus.info("Конфигурация: ${built.config.length} байт, исходящий ${built.outboundTag}")
        built.warnings.forEach { LogBus.warn(it) }

        // A failed write only logs a warning, and the tunnel still comes up.
        runCatching { File(filesDir, "last-config.json").writeText(built.config) }
            .onFailure { LogBus.warn("Не удалось сохранить last-config.json: ${it.message}") }

        // Поднимаем VPN-интерфейс.
        val tun = try {
            establishInterface(settings)
        } catch (t: Throwable) {
            LogBus.error("establish() не удался: ${t.message ?: t.javaClass.simpleName}")
            null
        }
        if (tun == null) {
            fail("Android не разрешил создать VPN-интерфейс")
            return
        }
        // Stored before the core starts, so a failure from here on can close it.
        vpnInterface = tun

        // Передаём ядру файловый дескриптор tun.
        if (!XrayCore.start(applicationContext, built.config, tun.fd)) {
            // shutdown's teardown runs in a separately launched coroutine, while fail reports the
            // error and stops the service straight away.
            shutdown()
            fail("Ядро Xray не запустилось. Смотрите журнал.")
            return
        }

        // Ждём, пока ядро сообщит о запуске, не дольше 8 с.
        val healthy = withTimeoutOrNull(8_000) {
            XrayCore.running.first { it }
        }
        if (healthy == null) {
            LogBus.warn("Ядро не сообщило о запуске за 8 с; продолжаем")
        }

        CoreRuntime.onStarted(profile, CoreMode.VPN, logFile)
        LogBus.info("Туннель поднят на ${XrayConfigBuilder.tunDevice()} (${profile.locationLabel})")
    }

    /**
     * Поднимает VPN-интерфейс. ipv4-маршрут добавляется всегда,
     * ipv6-маршрут — только по флагу в настройках.
     */
    private fun establishInterface(settings: PrimeSettings): ParcelFileDescriptor? {
        val builder = Builder()
            .setSession("Prime")
            .setMtu(settings.mtu.coerceIn(1280, 9000))
            .addAddress(XrayConfigBuilder.tunAddress(), 24)
            .addRoute("0.0.0.0", 0)
            .addDnsServer(XrayConfigBuilder.tunDnsAddress())
        if (settings.ipv6) {
            builder.addAddress(XrayConfigBuilder.tunAddress6(), 120)
                .addRoute("::", 0)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // setMetered появился в API 29.
            runCatching { builder.setMetered(false) }
        }

        // Включение/исключение приложений из туннеля.
        if (settings.includedPackages.isNotEmpty()) {
            for (pkg in settings.includedPackages) {
                runCatching { builder.addAllowedApplication(pkg) }
                    .onFailure { LogBus.warn("Не удалось завернуть в туннель $pkg: ${it.message}") }
            }
        } else {
            // Собственное приложение исключаем из туннеля.
            runCatching { builder.addDisallowedApplication(packageName) }
            for (pkg in settings.excludedPackages) {
                runCatching { builder.addDisallowedApplication(pkg) }
                    .onFailure { LogBus.warn("Не удалось исключить $pkg: ${it.message}") }
            }
        }
        runCatching { builder.setBlocking(false) }
        // establish returns null when VPN permission is not granted, and runTunnel treats that the
        // same as an exception.
        return builder.establish()
    }

    /**
     * Runs synchronously on the caller's thread, unlike shutdown, and reports the message through
     * CoreRuntime.onError rather than onStopped.
     */
    private fun fail(message: String) {
        CoreRuntime.onError(message)
        runCatching { XrayCore.stop() }
        runCatching { vpnInterface?.close() }
        vpnInterface = null
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun shutdown() {
        // Returns at once. The core and descriptor are torn down on IO, then the state callback
        // and the service stop run on Main.
        scope.launch {
            XrayCore.stop()
            runCatching { vpnInterface?.close() }
            vpnInterface = null
            withContext(Dispatchers.Main) {
                CoreRuntime.onStopped()
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
        }
    }

    override fun onRevoke() {
        LogBus.warn("Разрешение VPN отозвано системой")
        // shutdown is launched before super.onRevoke, so the teardown finishes asynchronously.
        shutdown()
        super.onRevoke()
    }

    override fun onDestroy() {
        // Останавливаем ядро и закрываем tun-дескриптор в отдельном потоке.
        val tun = vpnInterface
        vpnInterface = null
        Thread {
            runCatching { XrayCore.stop() }
            runCatching { tun?.close() }
        }.start()
        CoreRuntime.onStopped()
        // Cancels any runTunnel or shutdown still pending. onStopped has already been called above
        // in case a cancelled shutdown never reaches its Main block.
        scope.cancel()
        super.onDestroy()
    }
}
