/*
 * Shows the IDE's standard copy dialog for files that live on the backend, then passes the user's
 * choices on to loading. The entry point runs the dialog step, which resolves the target as a PSI
 * directory under a read action and opens the dialog on the EDT over empty in-memory PSI files,
 * returning the new name, chosen directory and open-in-editor flag. Cancelling, or a target that
 * is not a PSI directory, yields null and stops the flow before any loading starts.
 */
package com.jetbrains.rdserver.clipboard

import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.readAction
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.FileUtilRt
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.refactoring.copy.CopyFilesOrDirectoriesDialog
import com.intellij.testFramework.LightVirtualFile
import com.jetbrains.rd.ide.model.RemoteFileAddress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun showStandardCopyDialogAndStartLoadingRemoteFiles(
  filesToFetchFromBackend: List<RemoteFileAddress>,
  targetDirectory: VirtualFile,
  project: Project,
  appSession: ClientAppSession,
) {
  // Null means the dialog was cancelled or the target directory could not be resolved, so nothing
  // is loaded.
  val metadata =
    showStandardCopyDialogAndGetUserInput(
      filesToFetchFromBackend, targetDirectory, project
    ) ?: return

  loadRemoteFilesToTargetDirectory(metadata, project, appSession)
}

private suspend fun showStandardCopyDialogAndGetUserInput(
  filesToFetchFromBackend: List<RemoteFileAddress>,
  targetDirectory: VirtualFile,
  project: Project,
): FilesCopyingMetadata? {
  val userInput = showCopyDialogAndGetUserInput(filesToFetchFromBackend, targetDirectory, project)
                  ?: return null

  // Synchronous, non-recursive refresh of the chosen directory, run off the EDT.
  withContext(Dispatchers.Default) {
    VfsUtil.markDirtyAndRefresh(false, false, false, userInput.effectiveTargetDirectory)
  }

  val filesData = filesToFetchFromBackend.map { fileData ->
    val effectiveNewFileName = userInput.singleFileNewName ?: fileData.name
    // Name and extension are sanitised separately and rejoined with a dot; a name without an
    // extension is kept without a trailing dot.
    val nameWithoutExtension =
      FileUtilRt.getNameWithoutExtension(effectiveNewFileName)
        .let(::sanitiseRemoteFileNameSegment)
    val extension = FileUtilRt.getExtension(effectiveNewFileName)
      .let(::sanitiseRemoteFileNameSegment)

    NewFileData(
      if (extension.isEmpty()) nameWithoutExtension else "$nameWithoutExtension.$extension",
      fileData.toFileTransmissionRequest(),
    )
  }

  return FilesCopyingMetadata(filesData, userInput.effectiveTargetDirectory, true, userInput.openInEditor)
}

private suspend fun showCopyDialogAndGetUserInput(
  filesToFetchFromBackend: List<RemoteFileAddress>,
  targetDirectory: VirtualFile,
  project: Project,
): StandardCopyDialogData? {
  val targetPsiDirectory = readAction {
    PsiManager.getInstance(project).findDirectory(targetDirectory)
  } ?: return null

  // The new name is read from the dialog only when exactly one file is copied.
  val isSingleFileCopied = filesToFetchFromBackend.size == 1

  // The dialog is built and shown on the EDT.
  return withContext(Dispatchers.EDT) {
    val elements = createRemoteFileAdapters(filesToFetchFromBackend, project)
    val standardCopyDialog = CopyFilesOrDirectoriesDialog(elements, targetPsiDirectory, project, false)

    if (!standardCopyDialog.showAndGet()) return@withContext null

    val singleFileNewName = if (isSingleFileCopied) {
      standardCopyDialog.newName
    }
    else {
      null
    }

    // The user may change the directory in the dialog, so this one replaces the directory passed
    // in.
    val effectiveTargetDirectory = standardCopyDialog.targetDirectory.virtualFile
    val openInEditor = standardCopyDialog.isOpenInEditor

    StandardCopyDialogData(singleFileNewName, effectiveTargetDirectory, openInEditor)
  }
}

// Empty in-memory stand-ins for the remote files, so the copy dialog has elements to show.
private suspend fun createRemoteFileAdapters(
  remoteFiles: List<RemoteFileAddress>,
  project: Project,
): Array<PsiElement> {
  // Names with no PSI file are dropped, so the dialog can list fewer elements than are later
  // loaded.
  val files = remoteFiles.mapNotNull { remoteFile ->
    createEmptyInMemoryFile(remoteFile.name, project)
  }
  return files.toTypedArray()
}

private suspend fun createEmptyInMemoryFile(fileName: String, project: Project): PsiFile? {
  // A file built from a name alone has empty content.
  val lightVirtualFile = LightVirtualFile(fileName)
  return readAction {
    PsiManager.getInstance(project).findFile(lightVirtualFile)
  }
}
