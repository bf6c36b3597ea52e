/*
 * Pairs a transport type with an optional relay URI, which may be null.
 */
package com.jetbrains.rdserver.connection.wire

import com.intellij.platform.split.connection.TransportType
import java.net.URI

data class WireConnectionInfo(
  val transportType: TransportType,
  val relayUri: URI?
)
