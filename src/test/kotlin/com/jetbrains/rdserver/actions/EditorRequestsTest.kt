package com.jetbrains.rdserver.actions

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.jetbrains.rd.ide.document.PatchEngineDocumentSynchronizer
import com.jetbrains.rd.ide.model.ActionTimestampSetModel
import com.jetbrains.rd.ide.model.CreationSide
import com.jetbrains.rd.ide.model.EditorComponentId
import com.jetbrains.rd.ide.model.EditorTimestampModel
import com.jetbrains.rd.ide.model.KernelAwareTextControlId
import com.jetbrains.rd.ide.model.PatchEngineTextControlModel
import com.jetbrains.rd.ide.model.ProjectTimestampModel
import com.jetbrains.rd.ide.model.RdCallEditorActionRequest
import com.jetbrains.rd.ide.model.RdFailureResponse
import com.jetbrains.rd.ide.model.RdSuccessResponse
import com.jetbrains.rd.ide.model.RdTypeKeyRequest
import com.jetbrains.rd.ide.model.RdUpdateMouseSelectionStateStep
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.model.TextControlLocation
import com.jetbrains.rd.ide.model.documentsOperationModel
import com.jetbrains.rd.platform.getRdProjectId
import com.jetbrains.rdserver.TestHost
import com.jetbrains.rdserver.TestHost.onEdt
import com.jetbrains.rdserver.TestHost.waitFor
import com.jetbrains.rdserver.editors.BackendEditorHost
import com.jetbrains.rdserver.requests.AreaClient
import com.jetbrains.rdserver.requests.execute
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Test

class EditorRequestsTest {
  private val connection = AreaClient.connection

  /** The client shows the document in a text control of its own; answers its id once the host has bound an editor to it. */
  private fun openTextControl(document: PatchEngineDocumentSynchronizer): TextControlId {
    val id = KernelAwareTextControlId(UUID.randomUUID().toString(), document.documentId, 1, TextControlLocation.Diff,
                                      AreaClient.client.clientId.value, TestHost.project.getRdProjectId())
    val model = PatchEngineTextControlModel(null, CreationSide.Backend, emptyArray(), manualBind = false)
    connection.act { it.documentsOperationModel.documents[document.documentId]!!.textControls[id] = model }
    waitFor("the text control bound") { model.backendReadyForEvents.value.takeIf { it } }
    return id
  }

  @Test
  fun `a character the client types goes into the host editor at its caret`() {
    val document = AreaClient.openDocument("Typed.txt")
    val id = openTextControl(document)
    val before = onEdt { document.document.text }
    assertInstanceOf(RdSuccessResponse::class.java, connection.execute(RdTypeKeyRequest(id, 'x', null)).single())
    assertEquals("x$before", onEdt { document.document.text })
  }

  @Test
  fun `an editor action the client calls runs on the host once, and an unknown one fails the request`() {
    val document = AreaClient.openDocument("Acted.txt")
    val id = openTextControl(document)
    val places = CopyOnWriteArrayList<String>()
    val action = object : AnAction() {
      override fun actionPerformed(e: AnActionEvent) { places += e.place }
    }
    ActionManager.getInstance().registerAction("Test.EditorCall", action)
    try {
      val call = RdCallEditorActionRequest("Test.EditorCall", id, ActionTimestampSetModel(emptyList()), null)
      assertInstanceOf(RdSuccessResponse::class.java, connection.execute(call).single())
      assertEquals(listOf("keyboard shortcut"), places)
      val unknown = call.copy(actionId = "Test.NoSuchAction")
      assertInstanceOf(RdFailureResponse::class.java, connection.execute(unknown).single())
    }
    finally {
      ActionManager.getInstance().unregisterAction("Test.EditorCall")
    }
  }

  @Test
  fun `select-word the client calls selects the word at the host caret and tells the client to update its mouse selection`() {
    Files.writeString(Path.of(TestHost.project.basePath!!, "Words.txt"), "select word\n")
    val document = AreaClient.openDocument("Words.txt")
    val id = openTextControl(document)
    val stamps = ActionTimestampSetModel(listOf(ProjectTimestampModel(TestHost.project.getRdProjectId()), EditorTimestampModel(id, emptyList())))
    val response = connection.execute(RdCallEditorActionRequest("EditorSelectWord", id, stamps, null)).single() as RdSuccessResponse

    val caret = onEdt { BackendEditorHost.getInstance(AreaClient.session).tryGetOwnRemoteEditor(id)!!.caretModel.primaryCaret }
    assertEquals(0 to 6, caret.selectionStart to caret.selectionEnd)
    assertEquals(listOf(RdUpdateMouseSelectionStateStep(EditorComponentId(id))), response.patch!!.features.filterIsInstance<RdUpdateMouseSelectionStateStep>())
  }
}
