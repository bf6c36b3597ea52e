/*
 * Tests the host editors created for text controls that a client opens over the documents model.
 * openTextControl registers a control for an open document and waits until the host reports it
 * ready. The host editor and its synchronizer are then looked up by the control's id. Patches the
 * host sends are collected by a listener that starts before each test and stops after it, and
 * changes filters them by change type and editor id. Client changes to carets are sent as
 * versioned patches through the connection and answered with success or retry.
 */
package com.jetbrains.rdserver.editors

import com.intellij.openapi.editor.ClientEditorManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.LogicalPosition
import com.intellij.openapi.editor.ScrollType
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vcs.FileStatus
import com.intellij.openapi.vcs.FileStatusManager
import com.intellij.openapi.vcs.impl.FileStatusProvider
import com.jetbrains.codeWithMe.model.getEditorTabsModel
import com.jetbrains.rd.ide.document.DocumentTextChange
import com.jetbrains.rd.ide.document.PatchEngineDocumentSynchronizer
import com.jetbrains.rd.ide.model.CreationSide
import com.jetbrains.rd.ide.model.DocOffsetAndVirtualModel
import com.jetbrains.rd.ide.model.KernelAwareTextControlId
import com.jetbrains.rd.ide.model.PatchEngineTextControlModel
import com.jetbrains.rd.ide.model.RdApplyPatchRequest
import com.jetbrains.rd.ide.model.RdDocumentIdWithFileId
import com.jetbrains.rd.ide.model.RdFileIdInMem
import com.jetbrains.rd.ide.model.RdCaretStateChange
import com.jetbrains.rd.ide.model.RdCaretStateSnapshot
import com.jetbrains.rd.ide.model.RdEditorVersion
import com.jetbrains.rd.ide.model.RdPatch
import com.jetbrains.rd.ide.model.RdPatchEditorVersion
import com.jetbrains.rd.ide.model.RdPatchWithMetadata
import com.jetbrains.rd.ide.model.RdRetryResponse
import com.jetbrains.rd.ide.model.RdScrollingRequest
import com.jetbrains.rd.ide.model.RdSuccessResponse
import com.jetbrains.rd.ide.model.ScrollKind
import com.jetbrains.rd.ide.model.SelectionRange
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.model.TextControlLocation
import com.jetbrains.rd.ide.model.TextControlModel
import com.jetbrains.rd.ide.model.documentsOperationModel
import com.jetbrains.rd.ide.model.requestResponseModel
import com.jetbrains.rd.platform.colors.toModel
import com.jetbrains.rd.platform.getRdProjectId
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.TestHost
import com.jetbrains.rdserver.TestHost.onEdt
import com.jetbrains.rdserver.TestHost.waitFor
import com.jetbrains.rdserver.requests.AreaClient
import com.jetbrains.rdserver.requests.execute
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class EditorsTest {
  private val connection = AreaClient.connection
  /**
   * Filled from the host's patch signal and read from the test thread, so it needs a list that
   * allows both at once.
   */
  private val patches = CopyOnWriteArrayList<RdPatchWithMetadata>()
  /**
   * Terminated after each test. JUnit 5 makes a new instance for each test by default, so each
   * test gets a fresh lifetime and list.
   */
  private val listening = LifetimeDefinition()

  @BeforeEach
  fun listen() {
    connection.act { it.documentsOperationModel.requestResponseModel.backendPatches.advise(listening) { patch -> patches += patch } }
  }

  @AfterEach
  fun stop() {
    listening.terminate()
  }

  /** The client shows the document in a text control of its own; answers its id and model once the host has bound an editor to it. */
  private fun openTextControl(document: PatchEngineDocumentSynchronizer): Pair<TextControlId, TextControlModel> {
    // The id carries the document id, this client's id value and the project id. The
    // foreign-control test shows that the host binds only ids naming the calling client.
    val id = KernelAwareTextControlId(UUID.randomUUID().toString(), document.documentId, 1, TextControlLocation.Diff,
                                      AreaClient.client.clientId.value, TestHost.project.getRdProjectId())
    // The model starts with backendReadyForEvents false, and the host sets it once it has bound an
    // editor.
    val model = PatchEngineTextControlModel(null, CreationSide.Backend, emptyArray(), manualBind = false)
    // Putting the model into the document's textControls map is what asks the host for an editor.
    // The document must already be open, or the !! fails.
    connection.act { it.documentsOperationModel.documents[document.documentId]!!.textControls[id] = model }
    waitFor("the text control bound") { model.backendReadyForEvents.value.takeIf { it } }
    return id to model
  }

  /**
   * Each match is cast to RdEditorChange to read its editor id, so T must be an editor change type
   * or the cast throws.
   */
  private inline fun <reified T> changes(id: TextControlId): List<T> =
    patches.flatMap { it.patch.changes }.filterIsInstance<T>().filter { (it as com.jetbrains.rd.ide.model.RdEditorChange).editorId == id }

  /**
   * The !! throws if the host holds no editor of this client under the id.
   */
  private fun editor(id: TextControlId): Editor = BackendEditorHost.getInstance(AreaClient.session).tryGetOwnRemoteEditor(id)!!

  @Test
  fun `a text control of the client gets a host editor of its own, whose carets, selections and scrolling reach the client`() {
    val document = AreaClient.openDocument("Bound.txt")
    val (id, _) = openTextControl(document)
    val editor = editor(id)
    // The host editor shows the very same document object and belongs to this client.
    assertSame(document.document, editor.document)
    assertEquals(AreaClient.client.clientId, ClientEditorManager.getClientId(editor))
    // A new editor first sends exactly one snapshot of its carets.
    waitFor("the initial caret state") { changes<RdCaretStateSnapshot>(id).singleOrNull() }

    onEdt { editor.caretModel.moveToOffset(3) }
    val moved = waitFor("the caret move") { changes<RdCaretStateChange>(id).lastOrNull() }
    assertEquals(3, moved.newState.carets.single().position.offset)

    onEdt { editor.selectionModel.setSelection(1, 4) }
    // The identity check skips the earlier move change, so this waits for a newer one.
    val selected = waitFor("the selection") { changes<RdCaretStateChange>(id).lastOrNull()?.takeIf { it !== moved } }
    assertEquals(1 to 4, selected.newState.carets.single().selection.let { it.start.offset to it.end.offset })

    onEdt { editor.scrollingModel.scrollTo(LogicalPosition(0, 2), ScrollType.CENTER) }
    val scroll = waitFor("the scroll request") { changes<RdScrollingRequest>(id).singleOrNull() }
    assertEquals(ScrollKind.Center to 2, scroll.scrollingInfo.kind to scroll.scrollingInfo.offset)
  }

  @Test
  fun `the client's caret and selection move the host editor's, unless sent for a stale editor version`() {
    val document = AreaClient.openDocument("Carets.txt")
    val (id, _) = openTextControl(document)
    val editor = editor(id)
    val state = waitFor("the initial caret state") { changes<RdCaretStateSnapshot>(id).singleOrNull() }.state
    val synchronizer = BackendEditorHost.getInstance(AreaClient.session).tryGetSynchronizer(id)!!
    val version = synchronizer.version

    fun offset(value: Int) = DocOffsetAndVirtualModel(value, 0)
    // Every caret moves to offset 5, with a selection from 2 to 5. The old state is sent alongside
    // so the host can compare.
    val moved = state.copy(carets = state.carets.map { it.copy(position = offset(5), selection = SelectionRange(offset(2), offset(5))) })
    // The patch claims the editor's current version and raises only the caret model version by
    // one, for example from n to n plus one.
    val request = RdApplyPatchRequest(RdPatch(listOf(RdPatchEditorVersion(version, id)), listOf(RdCaretStateChange(state, moved, id)),
                                              listOf(RdPatchEditorVersion(RdEditorVersion(version.caretModelVersion + 1), id)), emptyList()))
    assertInstanceOf(RdSuccessResponse::class.java, connection.execute(request).single())
    assertEquals(Triple(5, 2, 5), onEdt { Triple(editor.caretModel.offset, editor.selectionModel.selectionStart, editor.selectionModel.selectionEnd) })
    assertEquals(version.caretModelVersion + 1, synchronizer.version.caretModelVersion)

    // Replaying the same request claims version n, which is now stale, so the host answers retry
    // and the caret version stays at n plus one.
    assertInstanceOf(RdRetryResponse::class.java, connection.execute(request).single())
    assertEquals(version.caretModelVersion + 1, synchronizer.version.caretModelVersion)
  }

  @Test
  fun `the host answers the text, carets and state of the client's editor, and after a client error resends them as one patch`() {
    val document = AreaClient.openDocument("State.txt")
    val (id, _) = openTextControl(document)
    onEdt { editor(id).caretModel.moveToOffset(2) }
    val model = connection.act { it.documentsOperationModel }

    // The text comes with the document's version, and the carets come with the editor
    // synchronizer's version.
    val text = model.getDocumentText.sync(document.documentId)
    assertEquals("hello\n" to document.version, text.text to text.version)
    val carets = model.getEditorCaretState.sync(id)
    assertEquals(2, carets.carets.carets.single().position.offset)
    assertEquals(BackendEditorHost.getInstance(AreaClient.session).tryGetSynchronizer(id)!!.version, carets.version)
    // getEditorState must equal the separate text and caret answers.
    assertEquals(text to carets, model.getEditorState.sync(id).let { it.text to it.carets })

    // The recovery call resends text and carets together as the changes of one patch.
    val recovery = connection.act { it.documentsOperationModel.requestResponseModel }.getEditorStates.sync(listOf(id))
    assertEquals("hello\n", recovery.changes.filterIsInstance<DocumentTextChange>().single().newText)
    assertEquals(2, recovery.changes.filterIsInstance<RdCaretStateSnapshot>().single().state.carets.single().position.offset)
  }

  @Test
  fun `a text control the client names for another client gets no host editor, and text is not served for a document the client never opened`() {
    val document = AreaClient.openDocument("Foreign.txt")
    // Built like openTextControl's id, but naming the controller's client instead of this one.
    val id = KernelAwareTextControlId(UUID.randomUUID().toString(), document.documentId, 1, TextControlLocation.Diff,
                                      TestHost.controller.clientId.value, TestHost.project.getRdProjectId())
    val model = PatchEngineTextControlModel(null, CreationSide.Backend, emptyArray(), manualBind = false)
    connection.act { it.documentsOperationModel.documents[document.documentId]!!.textControls[id] = model }
    // A control of this client's own is bound first, so the foreign one has had the same chance to
    // be bound before it is checked.
    openTextControl(document)
    assertEquals(false, model.backendReadyForEvents.value)
    assertEquals(null, BackendEditorHost.getInstance(AreaClient.session).tryGetOwnRemoteEditor(id))

    // An in-memory file id that this client never opened, so asking for its text must fail.
    val unknown = RdDocumentIdWithFileId(RdFileIdInMem("never opened"))
    assertThrows<Exception> { connection.act { it.documentsOperationModel }.getDocumentText.sync(unknown) }
  }

  @Test
  fun `the tab of the client's editor gets the colour of its file's status, and follows the status`() {
    val document = AreaClient.openDocument("Tab.txt")
    val file = FileDocumentManager.getInstance().getFile(document.document)!!
    // The editor tabs model, read through the same connection.
    val tabs = connection.act { TestHost.solution(it).getEditorTabsModel() }
    openTextControl(document)
    val info = waitFor("the tab's colour info on the client") { connection.act { tabs.activeTabsColorInfo[document.documentId] } }
    // With no status provider, the tab's foreground colour is null.
    assertEquals(null, info.foregroundColor.value)

    val statuses = FileStatusManager.getInstance(TestHost.project)
    val vcs = Disposer.newDisposable()
    try {
      // Reports MODIFIED for this file only, and stays registered until vcs is disposed.
      FileStatusProvider.EP_NAME.point.registerExtension(FileStatusProvider { if (it == file) FileStatus.MODIFIED else null }, vcs)
      // After the status change the colour is checked at once, with no wait.
      statuses.fileStatusesChanged()
      assertEquals(FileStatus.MODIFIED.color.toModel(), info.foregroundColor.value)
    }
    finally {
      Disposer.dispose(vcs)
    }
    // With the provider gone, another status change must clear the colour again.
    statuses.fileStatusesChanged()
    assertEquals(null, info.foregroundColor.value)
  }
}
