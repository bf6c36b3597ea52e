/*
 * Mutable settings for one reverse-forwarded port. Every property has a default, so an instance
 * can be built with no arguments; the labels set is serialized as an XML collection named
 * "labels".
 */
package com.jetbrains.rdserver.portForwarding.persist

import com.intellij.util.xmlb.annotations.XCollection
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortType

/**
 * Ports default to 0, both addresses to loopback, and entries are read-only unless isReadOnly is
 * set to false.
 */
data class ReverseForwardedPortInfo(
  var portName: String = "",
  var description: String = "",
  var portType: PortType = PortType.TCP,
  var localPort: Int = 0,
  var localAddress: String = "127.0.0.1",
  var remotePort: Int = 0,
  var remoteAddress: String = "127.0.0.1",
  var isReadOnly: Boolean = true,
  var readOnlyReason: String = "",
  @XCollection(propertyElementName = "labels")
  var labels: MutableSet<String> = HashSet()
)
