package com.jetbrains.rdserver.daemon

import com.intellij.openapi.editor.Editor
import com.jetbrains.rd.ide.document.PatchEngineDocumentSynchronizer
import com.jetbrains.rd.ide.model.ActionTimestampSetModel
import com.jetbrains.rd.ide.model.EditorTimestampModel
import com.jetbrains.rd.ide.model.HighlighterElement
import com.jetbrains.rd.ide.model.MarkupModelExtension
import com.jetbrains.rd.ide.model.PatchEngineTextControlModel
import com.jetbrains.rd.ide.model.ProjectTimestampModel
import com.jetbrains.rd.ide.model.RdCallEditorActionRequest
import com.jetbrains.rd.ide.model.RdMarkupKey
import com.jetbrains.rd.ide.model.RdMarkupModel
import com.jetbrains.rd.ide.model.RdResponse
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.model.documentsOperationModel
import com.jetbrains.rd.platform.getRdProjectId
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.TestHost
import com.jetbrains.rdserver.TestHost.waitFor
import com.jetbrains.rdserver.editors.BackendEditorHost
import com.jetbrains.rdserver.requests.AreaClient
import com.jetbrains.rdserver.requests.execute
import java.util.concurrent.CopyOnWriteArrayList

/** A markup model of the client, with what the host has sent to it so far (highlighters by id, removals applied). */
class ClientMarkup(val model: RdMarkupModel) {
  /**
   * Concurrent collections, because the advise callbacks fill them on the protocol side while the
   * test reads them.
   */
  val highlighters: MutableMap<Long, HighlighterElement> = java.util.concurrent.ConcurrentHashMap()
  val removed: MutableList<Long> = CopyOnWriteArrayList()

  init {
    // Added and updated highlighters both overwrite the entry with the same id.
    model.highlightersAdded.advise(Lifetime.Eternal) { list -> list.highlighters.forEach { highlighters[idOf(it)] = it } }
    model.highlightersUpdated.advise(Lifetime.Eternal) { list -> list.highlighters.forEach { highlighters[idOf(it)] = it } }
    // Removed ids are recorded even when no highlighter with that id is known.
    model.highlightersRemoved.advise(Lifetime.Eternal) { list -> list.ids.forEach { highlighters.remove(it); removed += it } }
  }

  inline fun <reified T> models(): List<T> = highlighters.values.map { it.model }.filterIsInstance<T>()

  companion object {
    /** The id every highlighter model carries. */
    fun idOf(element: HighlighterElement): Long = element.model.javaClass.getMethod("getId").invoke(element.model) as Long
  }
}

/** A document the client shows in an editor of its own, with the client's markup models of both. */
class ClientEditor(val document: PatchEngineDocumentSynchronizer, val documentMarkup: ClientMarkup,
                   val id: TextControlId, val textControl: PatchEngineTextControlModel, val markup: ClientMarkup) {
  /**
   * Valid only once the text control is open; the !! throws otherwise.
   */
  val editor: Editor get() = BackendEditorHost.getInstance(AreaClient.session).tryGetOwnRemoteEditor(id)!!

  /** The project's and this editor's timestamps, as the client sends them with an action request. */
  val timestamps: ActionTimestampSetModel
    get() = ActionTimestampSetModel(listOf(ProjectTimestampModel(TestHost.project.getRdProjectId()), EditorTimestampModel(id, emptyList())))

  /** The client's request to run the action of [actionId] in this editor; the host's answer. */
  fun callAction(actionId: String): RdResponse =
    AreaClient.connection.execute(RdCallEditorActionRequest(actionId, id, timestamps, null)).single()

  companion object {
    /** Opens the file on the client, with a document markup model and an editor whose markup has [extensions]. */
    fun open(name: String, vararg extensions: MarkupModelExtension, documentExtensions: List<MarkupModelExtension> = emptyList()): ClientEditor {
      val document = AreaClient.openDocument(name)
      val documentMarkup = AreaClient.connection.act { protocol ->
        ClientMarkup(RdMarkupModel(documentExtensions)).also {
          // The document markup is keyed by the project's id, as the host looks it up.
          protocol.documentsOperationModel.documents[document.documentId]!!.markups[RdMarkupKey(TestHost.project.getRdProjectId())] = it.model
        }
      }
      // Waits until the host has taken up the document markup before opening the editor.
      waitFor("the document markup to be ready") { documentMarkup.model.isReady.value.takeIf { it } }
      val id = AreaClient.openTextControl(document)
      // The text control must be a patch-engine model; the cast throws otherwise.
      val textControl = AreaClient.connection.act { it.documentsOperationModel.documents[document.documentId]!!.textControls[id] as PatchEngineTextControlModel }
      // The editor markup is set on the text control from the protocol side.
      val markup = AreaClient.connection.act { ClientMarkup(RdMarkupModel(extensions.toList())).also { textControl.markup.set(it.model) } }
      waitFor("the editor markup to be ready") { markup.model.isReady.value.takeIf { it } }
      return ClientEditor(document, documentMarkup, id, textControl, markup)
    }
  }
}
