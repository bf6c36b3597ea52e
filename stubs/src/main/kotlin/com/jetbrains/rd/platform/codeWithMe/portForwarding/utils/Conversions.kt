// Stand-in for the protocol library's IDE integration: port forwarding values to and from their protocol forms.
package com.jetbrains.rd.platform.codeWithMe.portForwarding.utils

import com.jetbrains.codeWithMe.model.RdPortAllocationStrategy
import com.jetbrains.codeWithMe.model.RdPortDirectionType
import com.jetbrains.codeWithMe.model.RdPortType
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ClientPortAttributes
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ClientPortPickingStrategy
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortDirectionType
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortType
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortAttributes
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortPickingStrategy

fun ServerSocketPortPickingStrategy.toModel(): RdPortAllocationStrategy = when (this) {
  ServerSocketPortPickingStrategy.REASSIGN_WHEN_BUSY -> RdPortAllocationStrategy.ANY_FREE
  ServerSocketPortPickingStrategy.FAIL_IF_BUSY -> RdPortAllocationStrategy.PREFERRED
}

fun PortType.toRdPortType(): RdPortType = RdPortType.valueOf(name)

fun PortDirectionType.toRdPortDirectionType(): RdPortDirectionType = RdPortDirectionType.valueOf(name)

fun ClientPortPickingStrategy.toServerSocketPortPickingStrategy(): ServerSocketPortPickingStrategy =
  ServerSocketPortPickingStrategy.valueOf(name)

fun ClientPortAttributes.toServerSocketPortAttributes(): ServerSocketPortAttributes =
  ServerSocketPortAttributes(preferredPortNumber, strategy.toServerSocketPortPickingStrategy())
