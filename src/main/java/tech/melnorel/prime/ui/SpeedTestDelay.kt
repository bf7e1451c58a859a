/*
 * Measures one profile's delay; run is not suspending and measures on the caller's thread.
 */
package tech.melnorel.prime.ui

import tech.melnorel.prime.core.XrayCore
import tech.melnorel.prime.data.model.PrimeSettings
import tech.melnorel.prime.data.model.Profile

class SpeedTestDelay(private val model: PrimeViewModel, private val profile: Profile, private val settings: PrimeSettings) {
    fun run(): Long = XrayCore.measureDelay(model.app, profile, settings)
}
