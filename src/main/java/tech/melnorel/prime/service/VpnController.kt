/*
 * Checks VPN consent and passes start and stop to CoreRuntime.
 */
package tech.melnorel.prime.service

import android.content.Context
import android.content.Intent
import android.net.VpnService

/** Тонкая обёртка — вся реальная работа в [CoreRuntime], общей с плиткой. */
object VpnController {
    /**
     * VpnService.prepare returns null when consent exists, and otherwise a consent Intent; an
     * exception here also gives null.
     */
    fun prepareIntent(context: Context): Intent? = runCatching { VpnService.prepare(context) }.getOrNull()
    fun isPrepared(context: Context): Boolean = prepareIntent(context) == null

    fun start(context: Context, permissionJustGranted: Boolean = false) =
        CoreRuntime.connect(context, permissionJustGranted)

    fun stop(context: Context) = CoreRuntime.disconnect(context)
}
