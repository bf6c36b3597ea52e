// Stand-in for the split-connection library: the wire of one client, its handshake over a transport, and wire reuse.
package com.intellij.platform.split.connection.protocol.wire

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.diagnostic.logger
import com.intellij.platform.split.connection.protocol.ConnectionState
import com.intellij.platform.split.connection.protocol.ICodeWithMeWire
import com.intellij.platform.split.connection.protocol.IPasswordAuthHandler
import com.intellij.platform.split.connection.protocol.PeerVisibleErrorCode
import com.intellij.platform.split.connection.protocol.WireConnectStatus
import com.intellij.platform.split.connection.protocol.channel.frame.WireHeldFrame
import com.intellij.platform.split.connection.protocol.channel.frame.WireStatusFrame
import com.intellij.platform.split.connection.protocol.transport.creator.TransportInfo
import com.intellij.platform.split.connection.protocol.wire.storage.WireStorage
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.IScheduler
import com.jetbrains.rd.util.reactive.Property
import java.security.cert.X509Certificate
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

interface SessionTokenHandler

/**
 * The host's end of a client's wire. On each transport it gives the client its join pin, asks [trustCheck]
 * whether the client is let in, and tells the client the outcome.
 */
class SecureWireOverStreamTransport(
  lifetime: Lifetime,
  val scheduler: IScheduler,
  override val id: String,
  override val clientId: ClientId,
  transportInfo: TransportInfo,
  val isServer: Boolean,
  private val trustCheck: SecureWireOverStreamTransport.(List<X509Certificate>) -> WireConnectStatus,
  private val pinAssigner: (List<X509Certificate>, ByteArray) -> Unit,
  val passwordHandler: IPasswordAuthHandler?,
  val sessionTokenHandler: SessionTokenHandler?,
) : ICodeWithMeWire {
  private val state = Property<ConnectionState>(ConnectionState.NOT_CONNECTED)
  override val connectionState: IPropertyView<ConnectionState> get() = state

  private val connectedProperty = Property(false)
  override val connected: IPropertyView<Boolean> get() = connectedProperty

  @Volatile
  override var transportInfo: TransportInfo? = transportInfo
    private set

  private val delivering = CompletableFuture<IProtocol>()

  @Volatile
  private var protocol: IProtocol? = null

  init {
    wires[clientId] = this
    lifetime.onTermination {
      wires.remove(clientId, this)
      this.transportInfo?.transport?.terminateTransport()
      setState(ConnectionState.CLOSED)
    }
    serve(transportInfo, trusted = false)
  }

  override fun protocolCreated(protocol: IProtocol) {
    this.protocol = protocol
  }

  private fun setState(newState: ConnectionState) {
    connectedProperty.set(newState == ConnectionState.CONNECTED)
    state.set(newState)
  }

  private fun serve(transport: TransportInfo, trusted: Boolean) = thread(isDaemon = true, name = "Wire $id") {
    if (handshake(transport, trusted)) readUntilClosed(transport)
  }

  private fun handshake(transport: TransportInfo, trusted: Boolean): Boolean {
    val wireTransport = transport.transport
    val status = try {
      if (trusted) WireConnectStatus.ACCEPTED
      else {
        val certificates = wireTransport.tlsTrustManager.certificates
        val pin = ByteArray(4)
        pinAssigner(certificates, pin)
        wireTransport.send(WireStatusFrame(WireConnectStatus.JOIN_PIN, "Join pin", pin))
        trustCheck(certificates)
      }
    }
    catch (e: PeerVisibleErrorCode) {
      wireTransport.send(WireStatusFrame(e.status, e.message ?: e.status.name))
      setState(ConnectionState.DECLINED)
      wireTransport.terminateTransport()
      return false
    }
    catch (e: Exception) {
      logger<SecureWireOverStreamTransport>().info("Wire $id handshake failed: $e")
      runCatching { wireTransport.send(WireStatusFrame(WireConnectStatus.INTERNAL_ERROR, e.message ?: "Internal error")) }
      setState(ConnectionState.FAULTED(e))
      wireTransport.terminateTransport()
      return false
    }
    if (status == WireConnectStatus.ACCEPTED) setState(ConnectionState.CONNECTED)
    wireTransport.send(WireStatusFrame(status, status.name))
    return true
  }

  /** Nothing but the end of the stream is expected once connected: then the wire is disconnected. */
  private fun readUntilClosed(transport: TransportInfo) {
    try {
      while (true) transport.transport.receiveFrame()
    }
    catch (e: Exception) {
      if (transportInfo === transport) setState(ConnectionState.CLOSED)
    }
  }

  override fun replaceTransport(transportInfo: TransportInfo) {
    val old = this.transportInfo
    this.transportInfo = transportInfo
    old?.transport?.terminateTransport()
    setState(ConnectionState.NOT_CONNECTED)
    serve(transportInfo, trusted = true)
  }

  override fun startDeliveringMessages() {
    protocol?.let { delivering.complete(it) }
  }

  override fun toString(): String = "Wire($id)"

  companion object {
    private val wires = ConcurrentHashMap<ClientId, SecureWireOverStreamTransport>()

    /** The protocol of a client's wire, once the host has started delivering messages on it. */
    fun deliveringProtocol(clientId: ClientId): CompletableFuture<IProtocol>? = wires[clientId]?.delivering
  }
}

class WireInfo(val wire: ICodeWithMeWire, val lifetimeDefinition: LifetimeDefinition)

sealed class WireReuseStrategy(val name: String) {
  object NewWire : WireReuseStrategy("NewWire")
  class ExistingWire(val wire: ICodeWithMeWire) : WireReuseStrategy("ExistingWire")
}

object WireReuseUtil {
  /**
   * The client says whether it still holds its wire; a stored wire is carried on only when it does. A client that
   * lost its wire while the host still stores one cannot agree on either: null.
   */
  suspend fun negotiateWireReuseStrategy(clientId: ClientId, wireStorage: WireStorage, transportInfo: TransportInfo): WireReuseStrategy? {
    val frame = transportInfo.transport.receiveSingleSystemFrame()
    val clientHoldsWire = (frame as? WireHeldFrame)?.held ?: return null
    val stored = wireStorage.getWireOrNull(clientId)?.wireInfo?.wire
    val strategy = when {
      stored != null && clientHoldsWire -> WireReuseStrategy.ExistingWire(stored)
      stored == null -> WireReuseStrategy.NewWire
      else -> null
    }
    transportInfo.transport.send(WireStatusFrame(WireConnectStatus.WIRE_EXIST, strategy?.name ?: "None",
                                                 byteArrayOf(if (strategy is WireReuseStrategy.ExistingWire) 1 else 0)))
    return strategy
  }
}
