/*
 * A context action on the remote development host that sends the selected files to the client
 * machine.
 */
package com.jetbrains.rdserver.actions.copyPaste

import com.intellij.idea.AppMode
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.vfs.isFile
import com.jetbrains.rdserver.clipboard.isRemoteFileCopyingAllowed
import java.nio.file.Path

internal class DownloadRemoteFileToLocalMachineAction : AnAction(), DumbAware {
  override fun getActionUpdateThread() = ActionUpdateThread.BGT

  override fun update(e: AnActionEvent) {
    e.presentation.apply {
      // The action is shown only when remote file copying is allowed, the process runs as a remote
      // dev host, and at least one selected item is a file.
      val isVisible = isRemoteFileCopyingAllowed() && AppMode.isRemoteDevHost() &&
                      e.dataContext.getData(CommonDataKeys.VIRTUAL_FILE_ARRAY)?.any { it.isFile } == true
      setEnabledAndVisible(isVisible)
    }
  }

  override fun actionPerformed(event: AnActionEvent) {
    val project = event.project ?: return
    // If there is no project or no selection, the action does nothing.
    val selectedFilesToSend = getSelectedFilesToSend(event) ?: return

    initiateFileUpload(selectedFilesToSend, project)
  }

  /**
   * Nulls and directories are removed, so only plain files become NIO paths. A selection of only
   * folders gives an empty list, which is still passed on.
   */
  private fun getSelectedFilesToSend(e: AnActionEvent): List<Path>? =
    e.getData(CommonDataKeys.VIRTUAL_FILE_ARRAY)
      ?.asSequence()
      ?.filterNotNull()
      ?.filter { it.isFile }
      ?.map { it.toNioPath() }
    ?.toList()
}
