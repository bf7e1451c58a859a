package tech.melnorel.prime

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tech.melnorel.prime.transfer.TransferProtocol

/**
 * Starts the app under Robolectric, its host here; not part of the test run (see README):
 * creates the app from the manifest, launches MainActivity with the intent given by
 * -Dlaunch.data (a prime: link, sent as VIEW), -Dlaunch.text (sent as SEND text/plain) and
 * -Dlaunch.extras (NAME=value,… of MainActivity's tech.melnorel.prime.extra.NAME; true and false
 * go as booleans), on a phone or, with -Dlaunch.tv=true, a TV; runs the main looper for
 * -Dlaunch.seconds (a TV's first start plays a welcome clip for up to 15 s) and prints the texts the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        if (System.getProperty("launch.tv").toBoolean()) {
            RuntimeEnvironment.setQualifiers("+land-television")
            shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
            // The TV's discovery beacon goes to this machine, not to the network's broadcast address.
            TransferProtocol.beaconHost = "localhost"
        }
        val intent = Intent(app, MainActivity::class.java)
        System.getProperty("launch.data")?.takeIf { it.isNotBlank() }?.let {
            intent.action = Intent.ACTION_VIEW
            intent.data = Uri.parse(it)
        }
        System.getProperty("launch.text")?.takeIf { it.isNotBlank() }?.let {
            intent.action = Intent.ACTION_SEND
            intent.type = "text/plain"
            intent.putExtra(Intent.EXTRA_TEXT, it)
        }
        System.getProperty("launch.extras")?.split(',')?.filter { '=' in it }?.forEach {
            val (name, value) = it.split('=', limit = 2)
            val key = "tech.melnorel.prime.extra.${name.trim()}"
            if (value == "true" || value == "false") intent.putExtra(key, value.toBoolean()) else intent.putExtra(key, value)
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        runMainLooper((System.getProperty("launch.seconds") ?: "5").toDouble().times(1000).toLong())
        println("--- screen ---")
        screenTexts(activity).forEach(::println)
    }
}
