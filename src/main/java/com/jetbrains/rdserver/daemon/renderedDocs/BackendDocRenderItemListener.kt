package com.jetbrains.rdserver.daemon.renderedDocs

import com.intellij.codeInsight.documentation.render.DocRenderItem
import com.intellij.codeInsight.documentation.render.DocRenderItemManagerImpl
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ex.RangeHighlighterEx
import com.jetbrains.rd.ide.editor.markup.getExtension
import com.jetbrains.rd.ide.model.DocRenderExtModel
import com.jetbrains.rd.ide.model.TextUpdateModel
import com.jetbrains.rdserver.daemon.BackendMarkupHost
import com.jetbrains.rdserver.editors.BackendEditorHost
import com.jetbrains.rdserver.editors.isLocal

/**
 * Once Backend receives [com.intellij.codeInsight.documentation.render.DocRenderItemManagerImpl.Listener.itemsTextChanged] notification
 * it should notify clients (Frontends) identified by [BackendMarkupHost]. To determine whether specific [Editor] was opened
 * in the specific client we use [BackendEditorHost.synchronizerForSession].
 */
internal class BackendDocRenderItemListener : DocRenderItemManagerImpl.Listener {
  override fun itemsTextChanged(editor: Editor, items: Collection<DocRenderItem>) {
    // local editors are unimportant, we are interested in editors in clients only
    if (editor.isLocal()) return
    // Items without a fold region are skipped, and only items with a fold region are sent.
    val itemsToUpdate = items.filter { it.foldRegion != null }
    if (itemsToUpdate.isEmpty()) return
    // This list can be empty even when itemsToUpdate is not, and the empty list is still fired.
    // Example: two items with fold regions whose highlighters are not RangeHighlighterEx give zero
    // updates.
    val updateModels = itemsToUpdate.map { item ->
      val highlighterId = (item.highlighter as? RangeHighlighterEx)?.id
      Pair(highlighterId, item.textToRender)
    }.mapNotNull { pair ->
      val highlighterId = pair.first
      if (highlighterId == null) return@mapNotNull null
      TextUpdateModel(highlighterId, pair.second)
    }
    // Every remote client session that has this editor open is notified.
    for (session in ClientSessionsManager.getAppSessions(ClientKind.REMOTE)) {
      val editorSynchronizer = BackendEditorHost.synchronizerForSession(editor, session)
      if (editorSynchronizer == null) continue // editor was not open on this client
      val markupHost = BackendMarkupHost.getInstance(session)
      val contributor = markupHost.getContributor(editor)
      val model = contributor?.protocolMarkupModel
      val docRenderEvents = model?.getExtension(KEY)
      // If the contributor, its model or the extension is missing, the update is dropped silently.
      docRenderEvents?.updateRegions?.fire(updateModels)
    }
  }
}
