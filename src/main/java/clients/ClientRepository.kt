package clients

import com.beltaro.features.device.model.Client
import java.util.concurrent.ConcurrentHashMap

/**
 * In-memory store of the clients last read from the access points, keyed by client MAC address.
 * It lives as long as the process.
 */
object ClientRepository {
    private val clients = ConcurrentHashMap<String, Client>()

    /**
     * The stored client with this MAC address, or null.
     */
    fun get(macAddress: String): Client? = clients[macAddress]

    /**
     * Stores the client; a client already stored under the same MAC address is updated by merge,
     * so fields the new read left empty keep their earlier values.
     */
    fun saveClient(deviceClient: Client) {
        val existing = clients[deviceClient.macAddress]
        if (existing != null) {
            existing.updateSelfByMerge(deviceClient)
        } else {
            clients[deviceClient.macAddress] = deviceClient
        }
    }
}
