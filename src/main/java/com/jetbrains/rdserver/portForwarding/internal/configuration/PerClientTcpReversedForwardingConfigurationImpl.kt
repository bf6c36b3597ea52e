/*
 * Tracks the server-socket state of a per-client reversed TCP forwarding, starting at NotAssigned,
 * and hands every real change to the forwarded port in myPort. The getter and the setter both
 * assert the event dispatch thread.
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
internal class PerClientTcpReversedForwardingConfigurationImpl(
  override val type: PortType,
  val attributes: ServerSocketPortAttributes
) : PortConfiguration.PerClientTcpReversedForwarding {
  var myPort: ForwardedPortImpl? = null

  override var serverSocketPortState: ServerSocketPortState = ServerSocketPortState.NotAssigned
    get() {
      ThreadingAssertions.assertEventDispatchThread()
      return field
    }
    internal set(value) {
      ThreadingAssertions.assertEventDispatchThread()
      // An equal value returns early, so the port never gets a notification without a change.
      if (value == field) return
      field = value
      // A state change before myPort is assigned makes the !! throw, so attach the port first.
      myPort!!.stateChanged(value)
    }
}
