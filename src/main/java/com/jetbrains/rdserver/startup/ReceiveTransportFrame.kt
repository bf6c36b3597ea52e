package com.jetbrains.rdserver.startup

import com.intellij.platform.split.connection.protocol.channel.frame.SystemFrame
import com.intellij.platform.split.connection.protocol.transport.creator.TransportInfo

/**
 * Receives a single system frame from the transport of this [TransportInfo].
 */
internal suspend fun TransportInfo.receiveTransportFrame(): SystemFrame {
  // Suspends until the transport delivers one system frame.
  return transport.receiveSingleSystemFrame()
}
