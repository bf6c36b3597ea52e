/*
 * Rebuilds a DataContext on the backend from an incoming RPC value. The action timestamp model is
 * read with BackendRdActionTimestampModelSerializer and combined with the current client session.
 * Outgoing data contexts serialize to null.
 */
package com.jetbrains.rdserver.vfs

import com.intellij.ide.rpc.CustomTypeRpcSerializer
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.util.application
import com.jetbrains.rdserver.actions.createDataContext
import fleet.openmap.SerializedValue

class BackendDataContextRpcSerializer : CustomTypeRpcSerializer<DataContext>(DataContext::class) {
  override fun serialize(dataContext: DataContext): SerializedValue? = null

  override fun deserialize(value: SerializedValue): DataContext? {
    val actionTimestampSetModel = value[BackendRdActionTimestampModelSerializer]
    val clientAppSession = ClientSessionsUtil.getCurrentSession(application)
    return createDataContext(clientAppSession, "UNDEFINED", actionTimestampSetModel)
  }
}
