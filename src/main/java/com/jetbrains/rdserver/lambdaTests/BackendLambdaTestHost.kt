/*
 * A per-session service that pairs with the rd LambdaTestBridgeModel. When the model extension is
 * created for a session, the listener looks up that session's host and installs an empty syncCall
 * handler, but only in lambda test mode. syncProtocolEvents sends syncCall over the session's
 * protocol and suspends until the call completes, and this is how the bridge waits on each remote
 * session.
 */
package com.jetbrains.rdserver.lambdaTests

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.rd.util.setSuspendPreserveClientId
import com.intellij.remoteDev.tests.isLambdaTestMode
import com.intellij.remoteDev.tests.modelGenerated.LambdaTestBridgeModel
import com.intellij.remoteDev.tests.modelGenerated.lambdaTestBridgeModel
import com.intellij.util.getApplication
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.protocol.RootExtListener
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.core.getProtocol

class BackendLambdaTestHost(private val session: ClientAppSession) : LifetimedService() {
  companion object {
    /**
     * Throws an error instead of returning null when the session has no such service registered.
     */
    fun getInstance(session: ClientAppSession): BackendLambdaTestHost {
      return session.getService(BackendLambdaTestHost::class.java)
             ?: error("Can't find service for ${session}")
    }
  }

  class MyTestBridgeModelListener : RootExtListener<LambdaTestBridgeModel> {
    override fun extensionCreated(lifetime: Lifetime, session: ClientAppSession, model: LambdaTestBridgeModel) {
      getInstance(session).bindModel(model)
    }
  }

  private fun bindModel(model: LambdaTestBridgeModel) {
    if (isLambdaTestMode(getApplication())) {
      // The handler does nothing; callers only wait for the call to complete.
      model.syncCall.setSuspendPreserveClientId { _, _ -> }
    }
  }

  suspend fun syncProtocolEvents() {
    session.getProtocol().lambdaTestBridgeModel.syncCall.startSuspending(Unit)
  }
}
