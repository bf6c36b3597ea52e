/*
 * Backend-side editor composite tied to one client project session. On construction it binds the
 * file to an id for the session's app session, fetches that session's BackendFileEditorHost and
 * asks it for a composite id. Once the file is open, it builds a composite model from the editor
 * and provider list and binds it asynchronously through the host. It offers no Swing component for
 * focus or tabs.
 */
package com.jetbrains.rdserver.fileEditors

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSession
import com.intellij.openapi.fileEditor.impl.EditorCompositeModel
import com.intellij.openapi.fileEditor.impl.EditorWithProviderComposite
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.diagnostic.telemetry.impl.span
import com.intellij.ui.tabs.JBTabs
import com.jetbrains.rd.ide.model.RdFileEditorCompositeId
import com.jetbrains.rd.ide.model.RdFileId
import com.jetbrains.rdserver.vfs.bind
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import javax.swing.JComponent

class BackendEditorComposite(
  file: VirtualFile,
  model: Flow<EditorCompositeModel>,
  project: Project,
  coroutineScope: CoroutineScope,
  session: ClientProjectSession
) : EditorWithProviderComposite(file, model, project, coroutineScope) {

  /**
   * Null when binding gives no id; compositeId is then null as well, and afterFileOpen does
   * nothing.
   */
  private val fileId: RdFileId? = file.bind(session.appSession, false)

  /**
   * Construction fails if the session has no host service, so every instance has a host.
   */
  private val host = (session as ClientSession).getService(BackendFileEditorHost::class.java)
                     ?: throw IllegalStateException("Can't find service for $session")

  val compositeId: RdFileEditorCompositeId? = fileId?.let { host.createCompositeId(fileId, this) }

  override fun getPreferredFocusedComponent(): JComponent? {
    return null
  }

  override fun getTabs(): JBTabs? {
    return null
  }

  override fun getFocusComponent(): JComponent? {
    return null
  }

  override suspend fun afterFileOpen(scope: CoroutineScope, model: EditorCompositeModel) {
    span("bind composite executing") {
      // compositeId is non-null only when fileId is, so the `!!` below cannot throw.
      val id = compositeId ?: return@span null
      val fileId = fileId!!
      val value = model.fileEditorAndProviderList
      val compositeModel = host.createEditorCompositeModel(fileId, value, id)
      host.bindCompositeAsync(fileId, this@BackendEditorComposite, compositeId, compositeModel)
    }
  }
}
