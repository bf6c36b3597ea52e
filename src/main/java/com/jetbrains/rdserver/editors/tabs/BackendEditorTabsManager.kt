/*
 * Publishes tab color info for each open document to the client's editor tabs model, per project
 * session, counting how many editors are bound to each document. editorBound ties Helper.add and
 * Helper.remove to each editor's lifetime. The first add for a document creates a
 * LifetimeDefinition, publishes a TabsColorInfo carrying the file's scope and foreground color,
 * and subscribes to file status changes to refresh that color. Later adds only raise the count.
 * The last remove terminates the definition, which drops the map entry, the model entry and the
 * listener together, so every add must be matched by one remove for the same document.
 */
package com.jetbrains.rdserver.editors.tabs

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.impl.getForegroundColorForFile
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.vcs.FileStatusListener
import com.intellij.openapi.vcs.FileStatusManager
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.codeWithMe.model.TabsColorInfo
import com.jetbrains.codeWithMe.model.getEditorTabsModel
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.model.TextControlModel
import com.jetbrains.rd.platform.colors.toModel
import com.jetbrains.rd.util.addUnique
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.core.protocolModel
import com.jetbrains.rdserver.editors.BackendEditorHostListener
import com.jetbrains.rdserver.projectView.ProjectScopeUtils

internal class BackendEditorTabsManager : BackendEditorHostListener {
  override fun editorBound(
    lifetime: Lifetime,
    appSession: ClientAppSession,
    projectSession: ClientProjectSession?,
    textControlId: TextControlId,
    editorModel: TextControlModel,
    editor: Editor,
  ) {
    // Tab info is kept per project session, so a binding with no project session publishes
    // nothing.
    if (projectSession == null) return

    val helper = Helper.getInstance(projectSession)
    // add runs now and remove runs when the editor's lifetime ends, so each bound editor raises
    // and lowers the count exactly once.
    lifetime.bracketOrThrow({ helper.add(textControlId.documentId, editor) }, { helper.remove(textControlId.documentId) })
  }

  class Helper(private val session: ClientProjectSession) {
    companion object {
      fun getInstance(session: ClientProjectSession): Helper = session.service()
    }

    // Reference count of bound editors per document, with a lifetime that lives while any editor is bound
    private class Data(val def: LifetimeDefinition, var count: Int)

    /**
     * Entries are added with addUnique against their own def, so terminating that def also removes
     * them from this map.
     */
    private val map = mutableMapOf<RdDocumentId, Data>()

    fun add(documentId: RdDocumentId, editor: Editor) {
      /**
       * Second and later editors of the same document only bump the count; the model entry and the
       * listener already exist.
       */
      map[documentId]?.let { it.count++; return }

      val data = Data(LifetimeDefinition(), 1)
      map.addUnique(data.def, documentId, data)

      /**
       * A document with no backing file still gets a map entry and a count, so later removes stay
       * balanced, but nothing is published.
       */
      val file = FileDocumentManager.getInstance().getFile(editor.document) ?: return
      val colorsModel = session.protocolModel.getEditorTabsModel()

      val scope = ProjectScopeUtils.getScope(session.project, file)
      val tabsColorInfo = TabsColorInfo(scope)
      updateInfo(session, file, tabsColorInfo)

      /**
       * Keyed by document id and bound to def, so the client's entry disappears once the last
       * editor unbinds.
       */
      colorsModel.activeTabsColorInfo.addUnique(data.def, documentId, tabsColorInfo)

      FileStatusManager.getInstance(session.project).addFileStatusListener(
        object : FileStatusListener {
          override fun fileStatusesChanged() {
            updateInfo(session, file, tabsColorInfo)
          }
        },
        data.def.createNestedDisposable()
      )
    }

    fun remove(documentId: RdDocumentId) {
      // Requires an earlier add for this id; without one, !! throws.
      val data = map[documentId]!!
      // Example: two editors on one document give count 2; the first unbind leaves 1, the second
      // reaches 0 and terminates def.
      if (--data.count == 0) {
        data.def.terminate()
      }
    }

    private fun updateInfo(session: ClientProjectSession, file: VirtualFile, tabsColorInfo: TabsColorInfo) {
      val foregroundColor = getForegroundColorForFile(session.project, file)
      val foregroundColorInfo = foregroundColor?.toModel()

      // A null color is set as well, so a file that no longer has a status color loses its old one
      // on the client.
      tabsColorInfo.foregroundColor.set(foregroundColorInfo)
    }
  }
}
