// Stand-in for the split-connection library: makes a transport and waits until its handshake is done.
package com.intellij.platform.split.connection.protocol.transport.creator

import com.intellij.openapi.diagnostic.logger
import com.intellij.platform.split.connection.TransportType
import com.intellij.platform.split.connection.protocol.transport.TransportWrapperImpl
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** A ready transport; [transportIndex] is -1 until the client has sent it. */
class TransportInfo(val name: String, val transport: TransportWrapperImpl, val transportType: TransportType) {
  @Volatile
  var transportIndex: Int = -1
    private set

  fun assignTransportIndex(index: Int) {
    transportIndex = index
  }

  override fun toString(): String = "TransportInfo($name, $transportType, index=$transportIndex)"
}

class TransportCreatorImpl(
  private val id: String,
  private val transportType: TransportType,
  private val create: (lifetime: Lifetime, streamLifetime: Lifetime) -> TransportWrapperImpl,
) {
  /** Null when the handshake fails; the transport's lifetime then ends. */
  suspend fun createTransportAndWaitReady(lifetime: Lifetime): TransportInfo? {
    val transportLifetime = lifetime.createNested()
    val transport = create(transportLifetime, transportLifetime.createNested())
    transport.isHighPriorityTransport = transportType == TransportType.DirectTcp
    return try {
      withContext(Dispatchers.IO) { transport.startAndWaitReady() }
      TransportInfo(id, transport, transportType)
    }
    catch (e: CancellationException) {
      transportLifetime.terminate()
      throw e
    }
    catch (e: Exception) {
      logger<TransportCreatorImpl>().info("Transport $id failed its handshake: $e")
      transportLifetime.terminate()
      null
    }
  }
}
