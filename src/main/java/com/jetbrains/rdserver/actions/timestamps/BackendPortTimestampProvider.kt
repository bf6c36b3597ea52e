/*
 * Turns a forwarded port into a port timestamp in both directions. From a host data context only
 * the implementation class is accepted. From the client's set model the first port id model is
 * used. Either way, nothing matching gives the empty set.
 */
package com.jetbrains.rdserver.actions.timestamps

import com.intellij.openapi.actionSystem.DataContext
import com.jetbrains.codeWithMe.model.PortIdTimestampModel
import com.jetbrains.codeWithMe.model.RdPortId
import com.jetbrains.rd.ide.model.ActionTimestampSetModel
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortForwardingDataKeys
import com.jetbrains.rdserver.actions.ActionTimestampSet
import com.jetbrains.rdserver.actions.BackendActionTimestampProvider
import com.jetbrains.rdserver.portForwarding.internal.ForwardedPortImpl

/** Builds the timestamp of a forwarded port, from the port in a data context or from the port id the client sent. */
internal class BackendPortTimestampProvider : BackendActionTimestampProvider {
  override fun createSet(dataContext: DataContext): ActionTimestampSet {
    val port = PortForwardingDataKeys.PORT.getData(dataContext) as? ForwardedPortImpl ?: return ActionTimestampSet.EMPTY
    // The id pairs the target port number with the port's own uuid.
    return ActionTimestampSet(PortTimestamp(RdPortId(port.targetPortNumber, port.myUuid)))
  }

  override fun createSet(setModel: ActionTimestampSetModel): ActionTimestampSet {
    val model = setModel.models.filterIsInstance<PortIdTimestampModel>().firstOrNull() ?: return ActionTimestampSet.EMPTY
    return ActionTimestampSet(PortTimestamp(model.portId))
  }
}
