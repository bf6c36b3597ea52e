/*
 * Whenever a LoggerModel extension is created for a client session, each value pushed through its
 * traceCategories is stored in the LogTraceScenariosRegistry, for as long as the given lifetime
 * lasts.
 */
package com.jetbrains.rdserver.diagnostics

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.ide.model.loggers.LoggerModel
import com.jetbrains.rd.platform.diagnostics.LogTraceScenariosRegistry
import com.jetbrains.rd.protocol.RootExtListener
import com.jetbrains.rd.util.lifetime.Lifetime

class BackendTraceScenariosListener : RootExtListener<LoggerModel> {
  override fun extensionCreated(lifetime: Lifetime, session: ClientAppSession, model: LoggerModel) {
    model.traceCategories.advise(lifetime) {
      LogTraceScenariosRegistry.getInstance().save(it)
    }
  }
}
