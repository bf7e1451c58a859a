/*
 * Resets the app to a first-run state: wipe stops the connection, core, receiver and three
 * services, then clears the settings store, two named preference files, a fixed list of files in
 * filesDir and the geo asset directory. restart then relaunches the launcher activity and kills
 * the process. Every wipe step runs in its own runCatching, so one failure does not skip the rest.
 * wipe is a suspend function and switches to the IO dispatcher itself.
 */
package tech.melnorel.prime.util

import android.content.Context
import android.content.Intent
import java.io.File
import kotlin.io.deleteRecursively
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tech.melnorel.prime.core.GeoAssets
import tech.melnorel.prime.core.LogBus
import tech.melnorel.prime.core.XrayCore
import tech.melnorel.prime.data.SettingsStore
import tech.melnorel.prime.service.CoreRuntime
import tech.melnorel.prime.service.PrimeProxyService
import tech.melnorel.prime.service.PrimeVpnService
import tech.melnorel.prime.transfer.NearbyService
import tech.melnorel.prime.transfer.TvReceiver

/**
 * Полный сброс приложения к первому запуску: останавливает сервис и ядро, закрывает
 * локальный приёмник, очищает настройки и все данные.
 */
object AppReset {

    /**
     * Names are relative to filesDir; a missing file only makes delete return false.
     */
    private val FILES = listOf(
        "prime-data.json",
        "prime-data.json.tmp",
        "last-config.json",
        "xray-core.log",
        "profileInstalled",
        ".prime_splash_seen",
    )

    private val PREFS = listOf("prime_geo", "prime_tunnel")

    /** Полностью очищает приложение; ошибки отдельных шагов игнорируются. */
    suspend fun wipe(context: Context) = withContext(Dispatchers.IO) {
        val app = context.applicationContext
        LogBus.info("Полный сброс: очистка данных")

        runCatching { CoreRuntime.disconnect(app) }
        runCatching { XrayCore.stop() }
        runCatching { TvReceiver.stop() }
        runCatching { app.stopService(Intent(app, PrimeVpnService::class.java)) }
        runCatching { app.stopService(Intent(app, PrimeProxyService::class.java)) }
        runCatching { app.stopService(Intent(app, NearbyService::class.java)) }

        runCatching { SettingsStore.clear() }
        // commit writes synchronously, so the cleared values are on disk before wipe returns, even
        // if restart exits the process right after.
        PREFS.forEach { name ->
            runCatching { app.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().commit() }
        }
        FILES.forEach { name -> runCatching { File(app.filesDir, name).delete() } }
        // deleteRecursively returns false on a partial failure instead of throwing.
        runCatching { GeoAssets.directory(app).deleteRecursively() }

        LogBus.info("Полный сброс: данные удалены")
    }

    /** Перезапускает приложение, хард-перезапуск процесса. */
    fun restart(context: Context) {
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
        launch?.addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_CLEAR_TASK,
        )
        // If the package has no launch intent, nothing is started but the process still exits.
        runCatching { if (launch != null) context.startActivity(launch) }
        kotlin.system.exitProcess(0)
    }
}
