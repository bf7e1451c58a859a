/*
 * Returns XrayCore's measured delay for one profile, without storing it or marking it in _pinging.
 */
package tech.melnorel.prime.ui

import tech.melnorel.prime.core.XrayCore
import tech.melnorel.prime.data.model.PrimeSettings
import tech.melnorel.prime.data.model.Profile

internal suspend fun PrimeViewModel.pingDelay(profile: Profile, settings: PrimeSettings): Long {
    return XrayCore.measureDelay(app, profile, settings)
}
