/*
 * Starts the core automatically after a device boot, a locked boot or a reinstall of this package,
 * and ignores every other broadcast. The receiver holds the broadcast open with goAsync,
 * initializes CoreRuntime, then reads settings and data on a new thread through
 * SettingsStoreAwait. It connects only when startOnBoot is set and the active profile id resolves
 * to a profile, and in VPN mode only if VpnController reports the permission as prepared. Errors
 * are logged, and the pending result is finished on every path.
 */
package tech.melnorel.prime.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import tech.melnorel.prime.core.LogBus
import tech.melnorel.prime.data.model.CoreMode

/**
 * Автозапуск при загрузке телефона и после обновления APK.
 *
 * Подключается, только если включён `startOnBoot` и в настройках есть
 * активный профиль. В VPN-режиме без выданного разрешения запуск пропускается.
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action ?: return
        if (action != Intent.ACTION_BOOT_COMPLETED &&
            action != Intent.ACTION_LOCKED_BOOT_COMPLETED &&
            action != Intent.ACTION_MY_PACKAGE_REPLACED
        ) return

        // pending.finish() in the finally block must run on every path, or the broadcast stays
        // open.
        val pending = goAsync()
        CoreRuntime.init(context.applicationContext)
        // Чтение настроек блокирующее, поэтому уходим с main-потока.
        Thread {
            try {
                val settings = SettingsStoreAwait.settings()
                if (settings.startOnBoot) {
                    val data = SettingsStoreAwait.data()
                    // An unset or stale active id that matches no profile skips the start
                    // silently.
                    if (data.findProfile(data.activeProfileId) != null) {
                        if (settings.coreMode == CoreMode.VPN &&
                            !VpnController.isPrepared(context)
                        ) {
                            LogBus.warn("Автозапуск пропущен: разрешение VPN не выдано")
                        } else {
                            CoreRuntime.connect(context, true)
                        }
                    }
                }
            } catch (t: Throwable) {
                // Falls back to the exception class name when it has no message.
                LogBus.warn("Автозапуск не удался: ${t.message ?: t.javaClass.simpleName}")
            } finally {
                pending.finish()
            }
        }.start()
    }
}
