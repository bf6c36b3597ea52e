/*
 * Asks the connected client over the session protocol for its logs and turns the reply into a file
 * transfer request that the backend can use to fetch them.
 */
package com.jetbrains.rdserver.diagnostics

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientSession
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.jetbrains.codeWithMe.model.codeWithMeDiagnosticsModel
import com.jetbrains.rd.ide.model.FileTransmissionRequest
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rdserver.core.protocol

internal class BackendDiagnosticsHost(private val session: ClientAppSession) : LifetimedService() {
  companion object {
    private val LOG = logger<BackendDiagnosticsHost>()

    /**
     * The service is looked up on the session, so the cast requires the ClientAppSession to also
     * be a ClientSession.
     */
    fun getInstance(session: ClientAppSession): BackendDiagnosticsHost = (session as ClientSession).service()
  }

  suspend fun getLog(): FileTransmissionRequest? {
    val model = session.protocol.codeWithMeDiagnosticsModel
    // A null reply from the client means no logs, and null is passed on to the caller.
    val result = model.getLogsFromClient.startSuspending(Unit) ?: return null
    return FileTransmissionRequest(result.name, result.uuid)
  }
}
