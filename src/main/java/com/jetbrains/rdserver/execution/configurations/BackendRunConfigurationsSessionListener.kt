/*
 * Each time a client's project session is initialized, the project's BackendRunConfigurationsHost
 * is bound to its model.
 */
package com.jetbrains.rdserver.execution.configurations

import com.intellij.openapi.client.ClientProjectSession
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.core.RemoteClientSessionListener

private class BackendRunConfigurationsSessionListener : RemoteClientSessionListener {
  override fun projectSessionInitialized(lifetime: Lifetime, session: ClientProjectSession) {
    BackendRunConfigurationsHost.getInstance(session.project).bindWithModel()
  }
}
