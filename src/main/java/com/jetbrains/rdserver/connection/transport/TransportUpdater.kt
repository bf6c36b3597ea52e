/*
 * Accepts a transport for a client only when its index is non-negative and strictly greater than
 * the highest index already accepted for that client. The new index is recorded under a mutex, so
 * two concurrent updates for the same client cannot both pass the comparison.
 */
package com.jetbrains.rdserver.connection.transport

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.platform.split.connection.protocol.transport.creator.TransportInfo
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Service(Service.Level.APP)
class TransportUpdater {
  private val clientIdToTransportIndexMap = HashMap<ClientId, Int>()
  private val updateIndexLock = Mutex()

  suspend fun update(clientId: ClientId, transportInfo: TransportInfo): TransportUpdateResult {
    logger.info("Validate index for transport: ${transportInfo.name}. Current transport index: <${clientIdToTransportIndexMap[clientId]}>")

    // Checked before taking the lock, so a negative index never touches the map.
    if (transportInfo.transportIndex < 0) {
      return TransportUpdateResult(false, "Received negative index for transport: ${transportInfo.name}")
    }

    return updateIndexLock.withLock {
      val existingTransportIndex = clientIdToTransportIndexMap.getOrDefault(clientId, -1)
      // Equal indices are rejected too: with 3 stored, index 3 fails and 4 succeeds. An unknown
      // client defaults to -1, so index 0 passes.
      if (transportInfo.transportIndex <= existingTransportIndex) {
        return@withLock TransportUpdateResult(
          false,
          "Transport index is outdated or already set for transport <${transportInfo.name}>. Current transport index: <${existingTransportIndex}>"
        )
      }

      clientIdToTransportIndexMap[clientId] = transportInfo.transportIndex
      return@withLock TransportUpdateResult(true)
    }
  }

  companion object {
    private val logger: Logger = thisLogger()
  }
}
