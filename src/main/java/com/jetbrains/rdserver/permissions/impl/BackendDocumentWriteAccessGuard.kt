package com.jetbrains.rdserver.permissions.impl

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.editor.impl.DocumentWriteAccessGuard
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.util.SlowOperations
import com.intellij.util.application
import com.jetbrains.rdserver.execution.BackendConsoleDocumentWriteAccessGuard
import com.jetbrains.rdserver.permissions.ClientPermissionManager

/**
 * This class represents a [DocumentWriteAccessGuard] for Backend in CodeWithMe session.
 * Uses [ClientPermissionManager.isWritable] to check the write access for the document.
 */
class BackendDocumentWriteAccessGuard : DocumentWriteAccessGuard() {

  override fun isWritable(document: Document): Result {
    // the local client is not restricted
    if (ClientId.isCurrentlyUnderLocalId) return success()

    // Shouldn't trigger exceptions for non-write-thread documents
    if (document is DocumentImpl && !document.isWriteThreadOnly) {
      return success()
    }

    // ClientPermissionManager is based on Virtual Files.
    // So, we must bind document to the file and check permissions for the document.
    val file = FileDocumentManager.getInstance().getFile(document) ?: return success()
    // Documents with no backing file are never restricted, because permissions are checked per
    // virtual file.
    val session = ClientSessionsUtil.getCurrentSessionOrNull(application) ?: let {
      // There is no live session for the current client
      val message = "The client (${ClientId.current}) session has expired. Modifying a document is prohibited"
      // Logged as an error with a fresh Throwable so the stack of the offending write is recorded
      // before the write is refused.
      Logger.getInstance(BackendConsoleDocumentWriteAccessGuard::class.java).error(message, Throwable())
      return fail(message)
    }
    if (session.isDisposed) {
      // The session of the current client is already disposed
      val message = "The client (${ClientId.current}) session has expired. Modifying a document is prohibited"
      Logger.getInstance(BackendConsoleDocumentWriteAccessGuard::class.java).error(message, Throwable())
      return fail(message)
    }
    // The permission check may do slow work on the calling thread; it runs inside a SlowOperations
    // section so it is not reported as a slow operation.
    val availability = SlowOperations.knownIssue("CWM-9708").use { ClientPermissionManager.getInstance(session).isWritable(file) }
    if (!availability) {
      val info = "(class=${file::class.java.simpleName} name=${file.name})"
      // The second permission query only picks the failure message; the write is refused either
      // way.
      val reason = if (!ClientPermissionManager.getInstance(session).hasFileWriteAccess()) {
        "The client (${session.name}) has no write access at all. The file bound to document is $info"
      }
      else {
        "The client (${session.name}) has no write access to the file $info."
      }
      return fail(reason)
    }

    return success()
  }
}
