/*
 * Runs the step after an app session is initialized. The publisher notifies its listeners first,
 * then the connection manager handles project sessions for this app session over the given wire
 * and protocol, and only then does the wire start delivering messages.
 */
package com.jetbrains.rdserver.startup

import com.intellij.platform.split.connection.protocol.ICodeWithMeWire
import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.core.RemoteAppSessionImpl
import com.jetbrains.rdserver.core.RemoteClientSessionListener
import com.jetbrains.rdserver.protocol.PerClientProtocolExtListenerManager

internal fun appSessionInitialized(
  publisher: RemoteClientSessionListener,
  lateAppSessionLifetime: LifetimeDefinition,
  appSession: RemoteAppSessionImpl,
  manager: RdServerConnectionManager,
  wire: ICodeWithMeWire,
  protocol: Protocol,
  extListenerManager: PerClientProtocolExtListenerManager,
) {
  publisher.appSessionInitialized(lateAppSessionLifetime, appSession)
  manager.handleProjectSessions(appSession, lateAppSessionLifetime, wire, protocol, extListenerManager)
  // Delivery starts only after both calls above return; if either of them throws, it is not
  // started.
  wire.startDeliveringMessages()
}
