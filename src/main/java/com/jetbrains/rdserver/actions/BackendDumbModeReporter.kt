/*
 * Keeps the client's view of the project's dumb mode in sync. The current state is sent once when
 * a project session is initialized, and again on every enter or exit of dumb mode. The message-bus
 * subscription is tied to the session lifetime, so updates stop when that lifetime ends.
 */
package com.jetbrains.rdserver.actions

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.project.DumbService
import com.jetbrains.rd.ide.model.ChangeReason
import com.jetbrains.rd.ide.model.RdToggleDumbMode
import com.jetbrains.rd.platform.rdProjectId
import com.jetbrains.rd.platform.util.subscribe
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.core.RemoteClientSessionListener
import com.jetbrains.rdserver.requests.getEngine

internal class BackendDumbModeReporter : RemoteClientSessionListener {

  override fun projectSessionInitialized(lifetime: Lifetime, session: ClientProjectSession) {
    val project = session.project
    // The state is sent before subscribing so the client gets a value without waiting for the next
    // transition.
    sendDumbState(session)
    project.messageBus.subscribe(lifetime, DumbService.DUMB_MODE, object : DumbService.DumbModeListener {
      override fun enteredDumbMode() = sendDumbState(session)
      override fun exitDumbMode() = sendDumbState(session)
    })
  }

  /**
   * Pushes a toggle carrying the project's rd id and the result of DumbService.isDumb at the
   * moment of the call; `use` closes the token after the push.
   */
  private fun sendDumbState(session: ClientProjectSession) {
    session.appSession.getEngine().openAccumulatingSession(true, "Sending dumb mode toggle", ChangeReason.UNKNOWN).use { token ->
      token.session.changeScope.pushFeature(RdToggleDumbMode(session.project.rdProjectId, DumbService.isDumb(session.project)))
    }
  }
}
