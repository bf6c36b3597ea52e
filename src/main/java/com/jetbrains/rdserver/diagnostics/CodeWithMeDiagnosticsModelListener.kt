/*
 * Binds the backend handlers of the Code With Me diagnostics model when its extension is created.
 * Two echo pings return their argument unchanged: one runs on the UI thread and one runs
 * synchronously. The logs and fingerprints requests are bound on the session protocol's own
 * diagnostics model as suspend handlers.
 */
package com.jetbrains.rdserver.diagnostics

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.rd.util.setSuspendPreserveClientId
import com.jetbrains.codeWithMe.model.CodeWithMeDiagnosticsModel
import com.jetbrains.codeWithMe.model.codeWithMeDiagnosticsModel
import com.jetbrains.rd.platform.protocol.EdtScheduler
import com.jetbrains.rd.protocol.RootExtListener
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.threading.SynchronousScheduler
import com.jetbrains.rdserver.core.protocol

class CodeWithMeDiagnosticsModelListener : RootExtListener<CodeWithMeDiagnosticsModel> {
  override fun extensionCreated(lifetime: Lifetime, session: ClientAppSession, model: CodeWithMeDiagnosticsModel) {
    // Handled on the EDT dispatcher for any modality, so the reply also reflects how busy the UI
    // thread is, unlike pingDirect.
    model.pingViaUiThread.set(EdtScheduler.AnyModalityDispatcher, EdtScheduler.AnyModalityDispatcher) { unit -> unit }
    model.pingDirect.set(SynchronousScheduler, SynchronousScheduler) { unit -> unit }
    // Bound on session.protocol's model rather than the model parameter, and passes the requested
    // project id and the session on to getLogsFromBackend.
    session.protocol.codeWithMeDiagnosticsModel.getLogsFromBackend.setSuspendPreserveClientId { _, rdProjectId -> getLogsFromBackend(rdProjectId, session) }
    session.protocol.codeWithMeDiagnosticsModel.getFingerprints.setSuspendPreserveClientId { _, _ -> getFingerprints() }
  }
}
