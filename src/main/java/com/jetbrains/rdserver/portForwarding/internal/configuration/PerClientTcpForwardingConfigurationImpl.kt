/*
 * Tracks the server-socket state of a per-client direct TCP forwarding, starting at NotAssigned,
 * and passes each actual change to the forwarded port held in myPort. Both reading and writing the
 * state assert that the caller is on the event dispatch thread.
 */
package com.jetbrains.rdserver.portForwarding.internal.configuration

import com.intellij.util.concurrency.ThreadingAssertions
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortType
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortAttributes
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState
import com.jetbrains.rdserver.portForwarding.internal.ForwardedPortImpl

/**
 * Instances should be accessed only on EDT thread.
 */
internal class PerClientTcpForwardingConfigurationImpl(
  override val type: PortType,
  val attributes: ServerSocketPortAttributes
) : PortConfiguration.PerClientTcpDirectForwarding {
  var myPort: ForwardedPortImpl? = null

  override var serverSocketPortState: ServerSocketPortState = ServerSocketPortState.NotAssigned
    get() {
      ThreadingAssertions.assertEventDispatchThread()
      return field
    }
    internal set(value) {
      ThreadingAssertions.assertEventDispatchThread()
      // Writing the current value again does nothing, so the port is told only about real
      // transitions.
      if (value == field) return
      field = value
      // myPort must be attached before the first differing state is written, or the !! throws.
      myPort!!.stateChanged(value)
    }
}
