/*
 * Per-session service that lets distributed tests flush protocol traffic with a sync call. When
 * the test bridge model extension is created for a session, the listener binds a handler for that
 * call. syncProtocolEvents then sends the call over the session's protocol and suspends until a
 * reply arrives.
 */
package com.jetbrains.rdserver.distributedTests

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.rd.util.setSuspendPreserveClientId
import com.intellij.remoteDev.tests.isDistributedTestMode
import com.intellij.remoteDev.tests.modelGenerated.DistributedTestBridgeModel
import com.intellij.remoteDev.tests.modelGenerated.distributedTestBridgeModel
import com.intellij.util.application
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.protocol.RootExtListener
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.core.getProtocol

class BackendDistributedTestHost(private val session: ClientAppSession) : LifetimedService() {
  companion object {
    /**
     * A missing service throws an error instead of returning null, so callers always get a host.
     */
    fun getInstance(session: ClientAppSession): BackendDistributedTestHost =
      session.getService(BackendDistributedTestHost::class.java) ?: error("Can't find service for $session")
  }

  class MyTestBridgeModelListener : RootExtListener<DistributedTestBridgeModel> {
    override fun extensionCreated(lifetime: Lifetime, session: ClientAppSession, model: DistributedTestBridgeModel) {
      getInstance(session).bindModel(model)
    }
  }

  private fun bindModel(model: DistributedTestBridgeModel) {
    if (isDistributedTestMode(application)) {
      // The handler does no work and only answers, so the waiting side resumes once the call has
      // made a round trip. Outside distributed test mode no handler is bound.
      model.syncCall.setSuspendPreserveClientId { _, _ -> }
    }
  }

  suspend fun syncProtocolEvents() {
    val protocol = session.getProtocol()
    val model = protocol.distributedTestBridgeModel
    val syncCall = model.syncCall
    // Suspends until the call completes rather than firing and forgetting.
    syncCall.startSuspending(Unit)
  }
}
