package tech.melnorel.prime.core

import android.content.Context
import android.os.Bundle
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics

/**
 * Firebase Analytics + Crashlytics wrapper с **opt-in default-off** контрактом.
 *
 * Контракт:
 * - **Default**: оба SDK инициализируются, но collection flags выставлены по `enabled`
 *   (по умолчанию false).
 * - [setEnabled] переключает collection flags у уже созданных клиентов.
 * - **Failure-soft**: все вызовы SDK обёрнуты в runCatching — ошибка Firebase SDK ≠ crash app.
 */
object Telemetry {

    @Volatile private var analytics: FirebaseAnalytics? = null
    @Volatile private var crashlytics: FirebaseCrashlytics? = null
    @Volatile private var enabled: Boolean = false

    /**
     * Инициализирует Firebase и сразу применяет текущее значение `enabled`
     * к collection flags.
     */
    fun init(context: Context) {
        // If Firebase setup throws, the clients stay null, and event and breadcrumb then return
        // early.
        runCatching {
            FirebaseApp.initializeApp(context.applicationContext)
            // Flags are set as each client is created, so nothing is collected until
            // setEnabled(true).
            analytics = FirebaseAnalytics.getInstance(context.applicationContext).apply {
                setAnalyticsCollectionEnabled(enabled)
            }
            crashlytics = FirebaseCrashlytics.getInstance().apply {
                setCrashlyticsCollectionEnabled(enabled)
            }
        }
    }

    /**
     * Toggle opt-in state в runtime. Здесь — только flip flags.
     */
    fun setEnabled(enabled: Boolean) {
        // Stored before the flags are flipped, so a later init and the event and breadcrumb guards
        // all see the new value.
        this.enabled = enabled
        runCatching { analytics?.setAnalyticsCollectionEnabled(enabled) }
        runCatching { crashlytics?.setCrashlyticsCollectionEnabled(enabled) }
    }

    /**
     * Log event ТОЛЬКО если user opted-in.
     *
     * Поддерживаемые типы params: **String, Long, Int, Double, Float, Boolean**;
     * остальные значения (и null) пропускаются.
     */
    fun event(name: String, params: Map<String, Any?> = emptyMap()) {
        if (!enabled) return
        val logger = analytics ?: return
        runCatching {
            val bundle = Bundle().apply {
                params.forEach { (k, v) ->
                    when (v) {
                        is String -> putString(k, v)
                        is Int -> putLong(k, v.toLong())
                        is Long -> putLong(k, v)
                        is Double -> putDouble(k, v)
                        is Float -> putDouble(k, v.toDouble())
                        is Boolean -> putLong(k, if (v) 1L else 0L)
                    }
                }
            }
            logger.logEvent(name, bundle)
        }
    }

    /**
     * Crashlytics.log breadcrumb. Только при opted-in и непустом сообщении.
     */
    fun breadcrumb(message: String) {
        if (!enabled) return
        val crash = crashlytics ?: return
        if (message.isBlank()) return
        runCatching { crash.log(message) }
    }
}
