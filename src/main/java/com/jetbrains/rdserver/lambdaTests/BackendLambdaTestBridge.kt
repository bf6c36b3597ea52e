/*
 * Implements the lambda-test sync hook by asking the BackendLambdaTestHost of each REMOTE client
 * session to perform its suspending sync call.
 */
package com.jetbrains.rdserver.lambdaTests

import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.remoteDev.tests.LambdaTestBridge
import com.intellij.util.getApplication
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
class BackendLambdaTestBridge : LambdaTestBridge {
  override suspend fun syncProtocolEvents() {
    // Sessions of other client kinds are skipped.
    ClientSessionsUtil.forEachSessionSuspending(getApplication(), ClientKind.REMOTE) { session ->
      BackendLambdaTestHost.getInstance(session).syncProtocolEvents()
    }
  }
}
