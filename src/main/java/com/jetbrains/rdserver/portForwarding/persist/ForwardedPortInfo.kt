/*
 * Because every field has a default, XML serialization can create and refill a stored
 * forwarded-port record, writing labels as a collection of labels elements.
 */
package com.jetbrains.rdserver.portForwarding.persist

import com.intellij.util.xmlb.annotations.XCollection
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortType

data class ForwardedPortInfo(
  var hostPort: Int = 0,
  var portType: PortType = PortType.TCP,
  var portName: String = "",
  var description: String = "",
  var isReadOnly: Boolean = true,
  var readOnlyReason: String = "",
  @XCollection(propertyElementName = "labels") var labels: Set<String> = HashSet()
)
