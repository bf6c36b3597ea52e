/*
 * Session-level service that exposes the session's protocol and its UI automation interaction
 * model. For a controller session, it lets modality pumping happen under that model for as long as
 * the service lives.
 */
package com.jetbrains.rdserver.ui.popup

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientSession
import com.jetbrains.ide.model.uiautomation.UIAutomationInteractionModel
import com.jetbrains.ide.model.uiautomation.getUIAutomationInteractionModel
import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.protocol.PermittedModalityProtocolEntities
import com.jetbrains.rdserver.core.getProtocol

internal class BackendPopupModelHost(session: ClientAppSession) : LifetimedService() {
  val protocol: Protocol = session.getProtocol()
  val uiModel: UIAutomationInteractionModel = protocol.getUIAutomationInteractionModel()

  init {
    // Only controller sessions get the modality permission, and it is bound to serviceLifetime, so
    // it ends when the service is disposed.
    if (session.isController) {
      PermittedModalityProtocolEntities.getInstance().allowAnyModalityPumpingUnder(
        serviceLifetime,
        protocol.getUIAutomationInteractionModel()
      )
    }
  }

  companion object {
    fun getInstance(session: ClientAppSession): BackendPopupModelHost {
      // The cast throws if the session is not a ClientSession. A missing service raises
      // IllegalStateException through error rather than returning null.
      val clientSession = session as ClientSession
      return clientSession.getService(BackendPopupModelHost::class.java)
             ?: error("Can't find service for $clientSession")
    }
  }
}
