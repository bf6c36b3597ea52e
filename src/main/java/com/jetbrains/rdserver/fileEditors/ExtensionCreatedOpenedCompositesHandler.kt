/*
 * Answers a frontend request for the opened backend composites by reading them from the project's
 * diagnostics collector, which is obtained through suspending serviceAsync.
 */
package com.jetbrains.rdserver.fileEditors

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.components.serviceAsync
import com.jetbrains.rd.ide.model.OpenedCompositeInformation
import com.jetbrains.rd.util.lifetime.Lifetime

internal class ExtensionCreatedOpenedCompositesHandler(
  private val session: ClientProjectSession,
) {
  suspend operator fun invoke(lifetime: Lifetime, unit: Unit): List<OpenedCompositeInformation> {
    // Checking the level first avoids building the trace string when tracing is off.
    if (BackendFileEditorHost.LOG.isTraceEnabled) {
      BackendFileEditorHost.LOG.trace("[service] MyProtocolListener\$extensionCreated: subscribe on `requestOpenedBackendComposites` model")
    }

    return session.project.serviceAsync<BackendFileEditorDiagnosticsCollector>().getOpenedComposites()
  }
}
