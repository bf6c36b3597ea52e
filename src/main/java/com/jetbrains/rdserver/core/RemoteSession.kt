/*
 * Extensions that reach the rd protocol and Solution model through generic session types, with
 * JVM-named getter functions for Java callers.
 */
package com.jetbrains.rdserver.core

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientProjectSession
import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.Property

/**
 * Throws IllegalStateException via error() unless the session is a RemoteAppSessionImpl.
 */
val ClientAppSession.protocol: Protocol
  get() {
    if (this is RemoteAppSessionImpl) {
      return protocol
    }
    error("Cannot get protocol for $this")
  }
@JvmName("protocolOf")
fun ClientAppSession.getProtocol(): Protocol = protocol

fun ClientAppSession.isConnected(): IPropertyView<Boolean> {
  if (this is RemoteAppSessionImpl) return isConnected()
  // Any other session is treated as always connected, through a constant true property.
  return Property(true)
}
val ClientProjectSession.protocolModel: Solution
  get() {
    if (this is RemoteProjectSessionImpl) {
      return solution
    }
    error("Cannot get model for $this")
  }

@JvmName("protocolModelOf")
fun ClientProjectSession.getProtocolModel(): Solution = protocolModel
