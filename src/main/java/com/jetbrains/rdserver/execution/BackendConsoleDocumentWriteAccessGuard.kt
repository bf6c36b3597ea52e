/*
 * Decides whether the current client may change a document, refusing edits to console documents by
 * clients without file write access. Local actions always pass. A client whose session is gone or
 * disposed is refused for every document, with an error logged. A client with write access passes.
 * A client without it is refused only for documents marked as consoles.
 */
package com.jetbrains.rdserver.execution

import com.intellij.codeWithMe.ClientId
import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.impl.DocumentWriteAccessGuard
import com.intellij.util.getApplication
import com.jetbrains.rdserver.permissions.ClientPermissionManager

class BackendConsoleDocumentWriteAccessGuard : DocumentWriteAccessGuard() {
  override fun isWritable(document: Document): Result {
    if (ClientId.isCurrentlyUnderLocalId) return success()
    val session = ClientSessionsUtil.getCurrentSessionOrNull(getApplication())
    if (session == null || session.isDisposed) {
      val message = "The client (${ClientId.current}) session has expired. Modifying a console document is prohibited"
      // The new Throwable records the stack of the caller that tried to write after the session
      // ended.
      logger<BackendConsoleDocumentWriteAccessGuard>().error(message, Throwable())
      return fail(message)
    }
    val writeAccess = ClientPermissionManager.getInstance(session).hasFileWriteAccess()
    if (writeAccess) return success()
    // The flag may be absent, and comparing with true treats a missing flag as not a console
    // document.
    val isConsoleDocument = document.getUserData(ConsoleViewImpl.IS_CONSOLE_DOCUMENT) == true
    if (isConsoleDocument) {
      return fail("The client (${session.name}) has no write access at all. Modifying a console document is prohibited")
    }
    return success()
  }
}
