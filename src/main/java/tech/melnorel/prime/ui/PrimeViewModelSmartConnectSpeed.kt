/*
 * Measures download speed for a smart-connect candidate. No dispatcher switch or progress callback
 * is added, so the caller chooses the thread.
 */
package tech.melnorel.prime.ui

import tech.melnorel.prime.core.XrayCore
import tech.melnorel.prime.data.model.PrimeSettings
import tech.melnorel.prime.data.model.Profile

internal fun PrimeViewModel.smartConnectSpeed(
    candidate: Profile,
    settings: PrimeSettings,
): XrayCore.SpeedResult =
    XrayCore.measureDownload(app, candidate, settings)
