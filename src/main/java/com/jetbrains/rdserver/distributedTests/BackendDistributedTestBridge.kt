/*
 * Implements the test bridge's protocol sync by visiting each remote client session and awaiting
 * that session's BackendDistributedTestHost sync before moving on.
 */
package com.jetbrains.rdserver.distributedTests

import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.remoteDev.tests.DistributedTestBridge
import com.intellij.util.application
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
class BackendDistributedTestBridge : DistributedTestBridge {
  override suspend fun syncProtocolEvents() {
    ClientSessionsUtil.forEachSessionSuspending(application, ClientKind.REMOTE) { session ->
      BackendDistributedTestHost.getInstance(session).syncProtocolEvents()
    }
  }
}
