/*
 * Decides whether the device is a TV by checking the leanback feature, then the television
 * hardware feature, then the current UI mode type.
 */
package tech.melnorel.prime.util

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration

object TvDetect {
    fun isTv(context: Context): Boolean {
        val pm = context.packageManager
        if (pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK)) return true
        // Запасной признак телевизора.
        if (pm.hasSystemFeature("android.hardware.type.television")) return true
        // as? yields null when the service is unavailable, and the result is then false.
        val uiMode = context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        return uiMode?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
    }
}
