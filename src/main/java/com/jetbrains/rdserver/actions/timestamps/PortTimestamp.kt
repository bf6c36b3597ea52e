/*
 * Finds the forwarded port that a port id refers to. The model stores the host port number and a
 * uuid. Each read of data asks the current client session's port forwarding manager for the ports
 * on that host port number and keeps the one whose uuid matches.
 */
package com.jetbrains.rdserver.actions.timestamps

import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.util.getApplication
import com.jetbrains.codeWithMe.model.PortIdTimestampModel
import com.jetbrains.codeWithMe.model.RdPortId
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortForwardingManager
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortForwardingDataKeys
import com.jetbrains.rdserver.actions.ActionTimestamp
import com.jetbrains.rdserver.actions.ActionTimestampKey
import com.jetbrains.rdserver.portForwarding.internal.ForwardedPortImpl

internal class PortTimestamp(private val portId : RdPortId) :
  ActionTimestamp<PortIdTimestampModel>(NAME, PortIdTimestampModel(portId)) {
  companion object {
    val NAME = ActionTimestampKey<PortTimestamp, PortIdTimestampModel>(PortForwardingDataKeys.PORT.name)
  }

  /**
   * This runs again on every read. It returns null when no port on that host number has the stored
   * uuid. The cast requires each port checked before a match to be a ForwardedPortImpl.
   */
  override val data: ForwardedPort? get() {
    val session = ClientSessionsUtil.getCurrentSession(getApplication())
    return PerClientPortForwardingManager.getInstance(session).getPorts(portId.hostPortNumber).firstOrNull {
      (it as ForwardedPortImpl).myUuid == portId.uuid
    }
  }
}
