/*
 * Sends each emitted list of nearby TVs to the service's transfer notification as key-to-name
 * pairs.
 */
package tech.melnorel.prime.transfer

import kotlinx.coroutines.flow.FlowCollector
import tech.melnorel.prime.service.Notifications

internal class TransferDevicesCollector(
    private val service: NearbyService,
) : FlowCollector<List<NearbyDiscovery.NearbyTv>> {
    override suspend fun emit(value: List<NearbyDiscovery.NearbyTv>) {
        // Передаёт найденные устройства (ключ → имя) в уведомление; ошибки игнорируются.
        runCatching {
            // An empty list becomes an empty list of pairs.
            Notifications.syncTransferDevices(service, value.map { it.key to it.name })
        }
    }
}
