/*
 * Client application session backed by an rd Protocol, exposing whether its wire is connected and
 * adding that state to the debug string.
 */
package com.jetbrains.rdserver.core

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.impl.ApplicationImpl
import com.intellij.openapi.client.ClientAppSessionImpl
import com.intellij.openapi.client.ClientType
import com.intellij.util.application
import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.util.reactive.IPropertyView

class RemoteAppSessionImpl(
  clientId: ClientId,
  clientType: ClientType,
  override val name: String,
  val protocol: Protocol,
) : ClientAppSessionImpl(clientId, clientType, application as ApplicationImpl) {

  /**
   * Returns the wire's live connected property, so callers can observe changes instead of reading
   * a single value.
   */
  fun isConnected(): IPropertyView<Boolean> {
    return protocol.wire.connected
  }

  override fun debugString(): String {
    // null-safe access: may run before this instance's fields are initialized
    return super.debugString() + "#isConnected=${protocol?.wire?.connected?.value}"
  }
}
