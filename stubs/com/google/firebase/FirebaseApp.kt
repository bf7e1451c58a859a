// A stand-in for com.google.firebase.FirebaseApp, the remote analytics and crash-report service's
// setup, which can't be had here. It only keeps the application context.
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor(private val context: Context) {
    companion object {
        @Volatile private var instance: FirebaseApp? = null

        fun initializeApp(context: Context): FirebaseApp? =
            instance ?: FirebaseApp(context.applicationContext).also { instance = it }
    }
}
