/*
 * Runs a ping test and then a download test for one profile. Each stage is published to
 * _speedTest, so observers see PING, then DOWNLOAD with live Mbps, then DONE or FAILED. Both
 * measurements run on the IO dispatcher, and a negative ping ends the test before the download
 * starts. Each result is saved to PrimeStore as soon as its measurement finishes.
 */
package tech.melnorel.prime.ui

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tech.melnorel.prime.core.XrayCore
import tech.melnorel.prime.data.PrimeStore
import tech.melnorel.prime.data.SettingsStore
import tech.melnorel.prime.data.model.Profile
import tech.melnorel.prime.data.model.locationLabel

internal suspend fun PrimeViewModel.runSpeedTestCoroutine(profile: Profile) {
    val settings = SettingsStore.await()
    val label = profile.locationLabel

    try {
        _speedTest.value = SpeedTestState(SpeedStage.PING, location = label)
        val ping = withContext(Dispatchers.IO) {
            XrayCore.measureDelay(app, profile, settings)
        }
        // A negative delay means the location did not respond
        if (ping < 0) {
            _speedTest.value = SpeedTestState(
                SpeedStage.FAILED,
                location = label,
                message = "Локация не отвечает",
            )
            return
        }
        // The ping is saved before the download starts, so it is kept even if the download later
        // fails.
        PrimeStore.setPing(profile.id, ping)
        _speedTest.value = SpeedTestState(SpeedStage.DOWNLOAD, pingMs = ping, location = label)

        val result = withContext(Dispatchers.IO) {
            // The callback copies the current state, so stage, ping and location are kept. For
            // example, 1,250,000 bytes per second shows as 10.0 Mbps.
            XrayCore.measureDownload(app, profile, settings) { bps ->
                // Bytes per second to megabits per second
                _speedTest.value = _speedTest.value.copy(mbps = (bps * 8.0) / 1_000_000.0)
            }
        }
        // The speed is stored even when result.ok is false.
        PrimeStore.setSpeed(profile.id, result.mbps)
        _speedTest.value = if (result.ok) {
            SpeedTestState(SpeedStage.DONE, pingMs = ping, mbps = result.mbps, location = label)
        } else {
            SpeedTestState(
                SpeedStage.FAILED,
                pingMs = ping,
                location = label,
                message = "Не удалось измерить скорость",
            )
        }
    } catch (t: Throwable) {
        // Catching Throwable also catches coroutine cancellation. It is rethrown so a cancelled
        // test stops instead of showing FAILED.
        if (t is CancellationException) throw t
        // Any other exception ends in FAILED without the measured ping.
        _speedTest.value = SpeedTestState(
            SpeedStage.FAILED,
            location = label,
            message = t.message ?: "Ошибка измерения",
        )
    }
}
