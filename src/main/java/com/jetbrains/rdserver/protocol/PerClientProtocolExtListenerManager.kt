/*
 * Handles protocol extension messages for one client's application session. It runs the base
 * class's handling under that session's client id, so code reached from the handling sees that
 * client as the current one.
 */
package com.jetbrains.rdserver.protocol

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientProjectSession
import com.jetbrains.rd.framework.ExtCreationInfo
import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.protocol.ProtocolExtListenerManagerBase
import com.jetbrains.rd.util.lifetime.Lifetime

class PerClientProtocolExtListenerManager(
  lifetime: Lifetime,
  appSession: ClientAppSession,
  protocol: Protocol,
  endpoint: String
) : ProtocolExtListenerManagerBase(lifetime, appSession, protocol, endpoint) {

  override fun handleMessage(protocol: Protocol, projectSession: ClientProjectSession?, info: ExtCreationInfo, isLocal: Boolean) {
    // The client id applies only while the base call runs and is not left set afterwards.
    ClientId.withExplicitClientId(appSession.clientId) {
      super.handleMessage(protocol, projectSession, info, isLocal)
    }
  }
}
