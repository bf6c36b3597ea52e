/*
 * Listens for the command model created for a client session. It turns each incoming parsed
 * command into local navigation, launched in the extension lifetime's coroutine scope, so the
 * handler does not wait for it.
 */
package com.jetbrains.rdserver.protocolHandler

import com.intellij.navigation.executeLocalNavigation
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.thisLogger
import com.jetbrains.rd.ide.model.JetBrainsProtocolCommandModel
import com.jetbrains.rd.protocol.RootExtListener
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.launch

internal class BackendJetBrainsProtocolHandlerListener: RootExtListener<JetBrainsProtocolCommandModel> {
  override fun extensionCreated(lifetime: Lifetime, session: ClientAppSession, model: JetBrainsProtocolCommandModel) {
    // The subscription is bound to the lifetime, so commands stop being handled once it
    // terminates.
    model.executeJetBrainsProtocolCommand.advise(lifetime) { parsedCommand ->
      lifetime.coroutineScope.launch {
        thisLogger().debug("Backend protocol handler is processing uri $parsedCommand")
        // Parameters arrive as key/value entries and are turned into a map. With associate, a
        // repeated key keeps its last value.
        executeLocalNavigation(parsedCommand.target, parsedCommand.parameters.associate { it.key to it.value }.toMap(), parsedCommand.fragment)
      }
    }
  }
}
