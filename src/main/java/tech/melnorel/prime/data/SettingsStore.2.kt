package tech.melnorel.prime.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The name picks the backing file, so changing it leaves saved settings behind. The delegate
 * shares one instance per process.
 */
internal val Context.primePreferences: DataStore<Preferences> by preferencesDataStore(
    name = "prime_settings",
)
