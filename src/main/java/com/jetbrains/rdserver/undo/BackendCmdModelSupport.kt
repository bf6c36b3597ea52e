/*
 * Converts between protocol ids and backend file editors or virtual files for the undo code. Each
 * conversion is resolved against a client app session that is bound only while
 * withClientAppSession runs. Callers must do every conversion inside that block, because outside
 * it session() throws.
 */
package com.jetbrains.rdserver.undo

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rd.ide.model.RdFileEditorId
import com.jetbrains.rd.ide.model.RdFileId
import com.jetbrains.rd.platform.undo.RdCmdModelSupport
import com.jetbrains.rdserver.fileEditors.BackendFileEditorHost
import com.jetbrains.rdserver.vfs.bind
import com.jetbrains.rdserver.vfs.fromModel

internal class BackendCmdModelSupport : RdCmdModelSupport("::") {

  private var session: ClientAppSession? = null

  override fun fileEditorToId(fileEditor: FileEditor): RdFileEditorId? {
    return BackendFileEditorHost.getFileEditorId(fileEditor)
  }

  override fun findFileEditorById(fileEditorId: RdFileEditorId): FileEditor? {
    for (projectSession in session().projectSessions) {
      // Returns the editor from the first project session that knows the id. Sessions returning
      // null are skipped via continue, and null comes out when none match.
      return BackendFileEditorHost.getInstance(projectSession).getEditor(fileEditorId) ?: continue
    }
    return null
  }

  /**
   * The session is cleared in finally, even when block throws. A later call without binding then
   * fails instead of silently reusing the old session.
   */
  fun <T> withClientAppSession(session: ClientAppSession, block: BackendCmdModelSupport.() -> T): T {
    this.session = session
    try {
      return block()
    }
    finally {
      this.session = null
    }
  }

  override fun RdFileId.fromModel(): VirtualFile? {
    return fromModel(session())
  }

  override fun VirtualFile.toModel(): RdFileId? {
    return bind(session())
  }

  private fun session(): ClientAppSession {
    return session ?: error("session is not initialized, use `withClientAppSession`")
  }
}
