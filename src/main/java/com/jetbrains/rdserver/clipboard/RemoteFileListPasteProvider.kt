/*
 * Lets the user paste a clipboard list of remote file addresses into a directory chosen in an IDE
 * view. isPasteEnabled checks for an IDE view, then isRemoteFileCopyingAllowed, then whether the
 * clipboard offers RemoteFileListDataFlavor. performPaste repeats that check, collects the
 * project, view, remote session, target directory and file list, and stops quietly if any is
 * missing. It then starts the dialog and the loading on the project's loading scope.
 */
package com.jetbrains.rdserver.clipboard

import com.intellij.ide.ClientCopyPasteManager
import com.intellij.ide.PasteProvider
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.LangDataKeys
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsManager
import com.jetbrains.rd.ide.model.RemoteFileAddress
import kotlinx.coroutines.launch
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.datatransfer.UnsupportedFlavorException
import java.io.IOException

internal class RemoteFileListPasteProvider : PasteProvider {

  /**
   * Update checks run on a background thread, so isPasteEnabled must not need the UI thread.
   */
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  /**
   * Always true; whether paste is offered is decided only by isPasteEnabled.
   */
  override fun isPastePossible(dataContext: DataContext): Boolean = true

  override fun isPasteEnabled(dataContext: DataContext): Boolean {
    if (LangDataKeys.IDE_VIEW.getData(dataContext) == null) return false
    if (!isRemoteFileCopyingAllowed()) return false

    val contents = ClientCopyPasteManager.getCurrentInstance()
      .areDataFlavorsAvailable(RemoteFileListDataFlavor)
    return contents
  }

  override fun performPaste(dataContext: DataContext) {
    // The clipboard or context may have changed since the update check, so the same gate is
    // applied again.
    if (!isPasteEnabled(dataContext)) {
      return
    }

    val project = LangDataKeys.PROJECT.getData(dataContext)
                  ?: return
    val ideView = LangDataKeys.IDE_VIEW.getData(dataContext)
                  ?: return
    // singleOrNull yields null for zero or several remote sessions, so paste is skipped unless
    // exactly one remote client is connected.
    val remoteSession = ClientSessionsManager
                          .getAppSessions(ClientKind.REMOTE)
                          .singleOrNull()
                        ?: return
    val targetDirectory = ideView.orChooseDirectory?.virtualFile
                          ?: return
    val transferable = ClientCopyPasteManager.getCurrentInstance().contents
                       ?: return
    if (!transferable.isDataFlavorSupported(RemoteFileListDataFlavor)) {
      return
    }

    val remoteFiles = extractTransferDataOfType<List<RemoteFileAddress>>(transferable, RemoteFileListDataFlavor)
                      ?: return
    val coroutineScope = RemoteFileLoadingScopeProvider.getInstance(project).coroutineScope
    // Launching on the service scope returns from the paste action at once and ties the dialog and
    // loading to the project's lifetime.
    coroutineScope.launch {
      showStandardCopyDialogAndStartLoadingRemoteFiles(remoteFiles, targetDirectory, project, remoteSession)
    }
  }
}

/**
 * Returns the transfer data for [flavor] if it is supported and of type [T], otherwise `null`.
 */
private inline fun <reified T> extractTransferDataOfType(content: Transferable, flavor: DataFlavor): T? {
  if (!content.isDataFlavorSupported(flavor)) {
    return null
  }
  // The flavor can disappear between the check and the read, so both exceptions become null, like
  // a wrong type does.
  return try {
    content.getTransferData(flavor) as? T
  }
  catch (e: UnsupportedFlavorException) {
    null
  }
  catch (e: IOException) {
    null
  }
}
