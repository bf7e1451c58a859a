// A stand-in for com.google.firebase.analytics.FirebaseAnalytics, a remote analytics service that
// can't be had here. While collection is on, each event goes to android.util.Log instead.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor() {
    @Volatile private var collectionEnabled = true

    fun setAnalyticsCollectionEnabled(enabled: Boolean) {
        collectionEnabled = enabled
    }

    @Suppress("DEPRECATION")
    fun logEvent(name: String, params: Bundle?) {
        if (!collectionEnabled) return
        val fields = params?.keySet()?.sorted()?.joinToString(", ") { "$it=${params.get(it)}" }.orEmpty()
        Log.i("FirebaseAnalytics", "event $name {$fields}")
    }

    companion object {
        private val instance = FirebaseAnalytics()

        fun getInstance(context: Context): FirebaseAnalytics = instance
    }
}
