// Stand-in for the split-connection library: wire states and statuses, and the wire seen by the host.
package com.intellij.platform.split.connection.protocol

import com.intellij.codeWithMe.ClientId
import com.intellij.platform.split.connection.protocol.transport.creator.TransportInfo
import com.jetbrains.rd.framework.IWire
import com.jetbrains.rd.util.reactive.IPropertyView

sealed class ConnectionState {
  object NOT_CONNECTED : ConnectionState()
  object CONNECTED : ConnectionState()
  object DECLINED : ConnectionState()
  object CLOSED : ConnectionState()
  class FAULTED(val throwable: Throwable) : ConnectionState()

  override fun toString(): String = javaClass.simpleName

  companion object {
    /** Connected, or still connecting. */
    fun isAlive(state: ConnectionState): Boolean = state == CONNECTED || state == NOT_CONNECTED
  }
}

/** What the host tells a client about its connection. */
enum class WireConnectStatus {
  ACCEPTED,
  USER_DECLINED,
  DECLINED,
  GUEST_LIMIT_REACHED,
  JOIN_PIN,
  SESSION_TOKEN,
  PASSWORD_REQUIRED,
  INTERNAL_ERROR,
  WIRE_EXIST,
  CURRENT_CONFIRMED_FRAME_ACK,
  TRANSPORT_ACCEPTANCE,
  TRANSPORT_INDEX,
  FORCE_TERMINATE_WIRE,
}

/** An error whose status is sent to the peer. */
class PeerVisibleErrorCode(val status: WireConnectStatus, message: String) : Exception(message)

interface IPasswordAuthHandler {
  fun setClientId(clientId: ClientId)
}

interface ICodeWithMeWire : IWire {
  val id: String
  val clientId: ClientId
  val transportInfo: TransportInfo?
  val connectionState: IPropertyView<ConnectionState>

  /** Carries the wire on by a new transport of the same client. */
  fun replaceTransport(transportInfo: TransportInfo)

  /** The peer may start working on the protocol from now on. */
  fun startDeliveringMessages()
}
