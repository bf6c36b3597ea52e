// Stand-in for the split-connection library: the coroutine scope of connection work that outlives single transports.
package com.intellij.platform.split.connection.impl

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import kotlinx.coroutines.CoroutineScope

@Service
class ConnectionFlowService(val coroutineScope: CoroutineScope) {
  companion object {
    @JvmStatic
    fun getInstance(): ConnectionFlowService = service()
  }
}
