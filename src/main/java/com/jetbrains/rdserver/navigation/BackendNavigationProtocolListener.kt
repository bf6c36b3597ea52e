/*
 * Listens for navigation requests that arrive over the protocol model for a project session, and
 * opens the target file in an editor. The navigate signal and the suspending navigateAsync call
 * both turn a request into an OpenFileDescriptor through createDescriptor. That method resolves
 * either a project-relative path or a file id. When resolution fails, nothing is opened and
 * navigateAsync answers false. The signal path opens the editor later on the UI thread within the
 * listener lifetime, while the async path opens it directly and returns true.
 */
package com.jetbrains.rdserver.navigation

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.components.serviceAsync
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.diagnostic.trace
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.fileEditor.ex.FileEditorManagerEx
import com.intellij.openapi.fileEditor.impl.FileEditorOpenOptions
import com.intellij.openapi.rd.util.launchOnUiAllowInlining
import com.intellij.openapi.rd.util.setSuspendPreserveClientId
import com.intellij.openapi.vfs.VfsUtil
import com.jetbrains.rd.ide.model.Navigation
import com.jetbrains.rd.ide.model.NavigationByFileId
import com.jetbrains.rd.ide.model.NavigationByPath
import com.jetbrains.rd.ide.model.ProjectDocumentOperationModel
import com.jetbrains.rd.platform.toProject
import com.jetbrains.rd.protocol.SolutionExtListener
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.vfs.fromModel
import java.io.File

private val LOG = logger<BackendNavigationProtocolListener>()

class BackendNavigationProtocolListener : SolutionExtListener<ProjectDocumentOperationModel> {
  override fun extensionCreated(lifetime: Lifetime, session: ClientProjectSession, model: ProjectDocumentOperationModel) {
    LOG.trace { "[service] MyProtocolListener\$extensionCreated: subscribe on `navigate`" }
    model.navigate.advise(lifetime) { navigation ->
      LOG.debug { "Received command to navigate to $navigation" }
      // A null descriptor drops the request without opening anything, because createDescriptor has
      // already logged why resolution failed.
      val descriptor = createDescriptor(navigation, session.appSession) ?: return@advise
      // Opening an editor must happen on the UI thread, so this work is launched there under the
      // same lifetime as the subscription.
      lifetime.launchOnUiAllowInlining {
        LOG.debug {  "Navigation to (${descriptor.file}, ${descriptor.offset})" }
        FileEditorManager.getInstance(navigation.projectId.toProject()).openTextEditor(descriptor, true)
      }
    }
    model.navigateAsync.setSuspendPreserveClientId { _, navigation ->
      LOG.debug { "Received command to navigate to $navigation" }
      val descriptor = createDescriptor(navigation, session.appSession) ?: return@setSuspendPreserveClientId false
      LOG.debug {  "Navigation to (${descriptor.file}, ${descriptor.offset})" }
      val manager = navigation.projectId.toProject().serviceAsync<FileEditorManager>() as FileEditorManagerEx
      // Opens the file with focus at the requested offset, and then reports true whenever a
      // descriptor was built.
      manager.openFile(descriptor.file, FileEditorOpenOptions(requestFocus = true, offset = descriptor.offset))
      true
    }
  }

  private fun createDescriptor(navigation: Navigation, session: ClientAppSession): OpenFileDescriptor? {
    val (file, offset) = when (navigation) {
      is NavigationByPath -> {
        val basePath = navigation.projectId.toProject().basePath ?: return null
        // Normalizing both paths removes '..' segments so the startsWith check compares real
        // locations; for example, base /p with pathToFile ../etc/x resolves to /etc/x and is
        // rejected.
        val baseDir = File(basePath).absoluteFile.normalize()
        val ioFile = baseDir.resolve(navigation.pathToFile).normalize()
        if (!ioFile.startsWith(baseDir)) {
          LOG.warn("path is outside of the project: ${navigation.pathToFile}")
          return null
        }
        // The true argument lets the VFS refresh when the file is not yet known to it.
        val file = VfsUtil.findFileByIoFile(ioFile, true)
        if (file == null) {
          LOG.warn("cannot find file by path ${navigation.pathToFile}")
          return null
        }
        file to navigation.offset
      }
      is NavigationByFileId -> {
        val file = fromModel(navigation.fileId, session)
        if (file == null) {
          LOG.warn("cannot find file by id ${navigation.fileId}")
          return null
        }
        file to navigation.offset
      }
      else -> {
        LOG.error("Unknown protocol navigation type: $navigation")
        return null
      }
    }
    return OpenFileDescriptor(navigation.projectId.toProject(), file, offset)
  }
}
