/*
 * Decides whether to hide a file editor provider from the current client session for a given file.
 * With no session it logs an error and suppresses the provider. A local session never suppresses.
 * A remote session suppresses the provider unless some registered model creator accepts the
 * session, file and provider.
 */
package com.jetbrains.rdserver.fileEditors

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.fileEditor.impl.FileEditorProviderSuppressor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

internal class BackendFileEditorProviderSuppressor : FileEditorProviderSuppressor {
  override fun isSuppressed(project: Project, file: VirtualFile, provider: FileEditorProvider): Boolean {
    val session = ClientSessionsUtil.getCurrentSessionOrNull(project)
    if (session == null) {
      // The fresh Throwable makes the log entry carry the stack trace of the failed open attempt.
      Logger.getInstance(BackendFileEditorProviderSuppressor::class.java).error("The client (" + ClientId.current + ") session has expired. Opening a File is not possible.",
                                                                                Throwable())
      return true
    }
    if (session.isLocal) {
      return false
    }

    // suppress providers that no model creator accepts
    return BackendFileEditorModelCreator.ep.extensionList.none { it.accept(session, file, provider) }
  }
}
