package com.jetbrains.rdserver.connection

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientSession
import com.intellij.openapi.client.session
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.util.application
import com.jetbrains.codeWithMe.model.ClientTerminatedInfo
import com.jetbrains.codeWithMe.model.CodeWithMeConnectionExtModel
import com.jetbrains.rd.protocol.RootExtListener
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.startup.ConnectionManagerProvider

/**
 * Listener class to handle the event when a client terminates a wire.
 * This class is responsible for logging the event from the client and
 * triggering the termination of the wire on the server side.
 */
internal class ClientTerminatedListener : RootExtListener<CodeWithMeConnectionExtModel> {
  
  companion object {
    val logger: Logger = thisLogger()
  }

  /**
   * Initializes the listener to handle the event when a client terminates a wire.
   *
   * @param lifetime The lifetime of the current session.
   * @param session The client application session.
   * @param model The code with me connection model.
   */
  override fun extensionCreated(lifetime: Lifetime, session: ClientAppSession, model: CodeWithMeConnectionExtModel) {
    // Listen for the client terminated event in the connection model
    model.clientTerminated.advise(lifetime) { clientInfo: ClientTerminatedInfo ->
      logger.info("Client with id: ${clientInfo.clientId} closed a project and terminate wire. Handle on a Server side.")

      // The model carries the id as a raw value, so it is wrapped to look up the session and the
      // wire.
      val clientId = ClientId(clientInfo.clientId)

      // The cast throws if no session exists for this id or if it is not a ClientSession.
      val clientSession = application.session(clientId) as ClientSession
      val connectionManager = ConnectionManagerProvider.getConnectionManager(clientSession)
      val wireStorage = connectionManager.wireStorage

      val wire = wireStorage.getWireOrNull(clientId)

      // A missing wire is only logged and nothing is terminated.
      if (wire == null) {
        logger.warn("Unable to find wire for client with id: '${clientInfo.clientId}' that terminated the project on a client side.")
        return@advise
      }

      // Termination goes by client id, so the lookup above serves only to log the missing case.
      wireStorage.terminateWireIfExists(clientId)
    }
  }
}
