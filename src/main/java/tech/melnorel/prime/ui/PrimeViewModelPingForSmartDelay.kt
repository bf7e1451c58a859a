/*
 * Returns XrayCore's measured delay for one profile, exactly like pingDelay, in the caller's
 * coroutine context.
 */
package tech.melnorel.prime.ui

import tech.melnorel.prime.core.XrayCore
import tech.melnorel.prime.data.model.PrimeSettings
import tech.melnorel.prime.data.model.Profile

internal suspend fun PrimeViewModel.pingForSmartDelay(profile: Profile, settings: PrimeSettings): Long {
    return XrayCore.measureDelay(app, profile, settings)
}
