/*
 * Tests that editor requests a client sends over its connection take effect in the host's editor:
 * typing a character, calling an editor action by id, and calling select-word. Each test opens a
 * document and a text control through AreaClient, sends one request with `execute`, and checks the
 * single response and then the host-side document, caret or response patch. All tests share
 * AreaClient's connection and session, so the state one test leaves in them can be seen by the
 * next.
 */
package com.jetbrains.rdserver.actions

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.jetbrains.rd.ide.model.ActionTimestampSetModel
import com.jetbrains.rd.ide.model.EditorComponentId
import com.jetbrains.rd.ide.model.EditorTimestampModel
import com.jetbrains.rd.ide.model.ProjectTimestampModel
import com.jetbrains.rd.ide.model.RdCallEditorActionRequest
import com.jetbrains.rd.ide.model.RdFailureResponse
import com.jetbrains.rd.ide.model.RdSuccessResponse
import com.jetbrains.rd.ide.model.RdTypeKeyRequest
import com.jetbrains.rd.ide.model.RdUpdateMouseSelectionStateStep
import com.jetbrains.rd.platform.getRdProjectId
import com.jetbrains.rdserver.TestHost
import com.jetbrains.rdserver.TestHost.onEdt
import com.jetbrains.rdserver.editors.BackendEditorHost
import com.jetbrains.rdserver.requests.AreaClient
import com.jetbrains.rdserver.requests.execute
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Test

class EditorRequestsTest {
  /**
   * The shared AreaClient connection; every request below goes through it, so all three tests act
   * as the same client.
   */
  private val connection = AreaClient.connection

  @Test
  fun `a character the client types goes into the host editor at its caret`() {
    val document = AreaClient.openDocument("Typed.txt")
    val id = AreaClient.openTextControl(document)
    val before = onEdt { document.document.text }
    // `execute` yields a list of responses, and `single()` also fails the test unless exactly one
    // came back.
    assertInstanceOf(RdSuccessResponse::class.java, connection.execute(RdTypeKeyRequest(id, 'x', null)).single())
    // The character goes in front of the earlier text, so the caret of a newly opened text control
    // is at offset 0: a text of "abc" would become "xabc".
    assertEquals("x$before", onEdt { document.document.text })
  }

  @Test
  fun `an editor action the client calls runs on the host once, and an unknown one fails the request`() {
    val document = AreaClient.openDocument("Acted.txt")
    val id = AreaClient.openTextControl(document)
    // Thread-safe list, since the host runs the action on its own thread and the test reads the
    // list afterwards.
    val places = CopyOnWriteArrayList<String>()
    val action = object : AnAction() {
      override fun actionPerformed(e: AnActionEvent) { places += e.place }
    }
    // The registration is undone in `finally`, so a failed assertion does not leave the test
    // action registered for other tests.
    ActionManager.getInstance().registerAction("Test.EditorCall", action)
    try {
      val call = RdCallEditorActionRequest("Test.EditorCall", id, ActionTimestampSetModel(emptyList()), null)
      assertInstanceOf(RdSuccessResponse::class.java, connection.execute(call).single())
      // Exactly one entry means the action ran once, and the host passed it the place "keyboard
      // shortcut".
      assertEquals(listOf("keyboard shortcut"), places)
      // `copy` keeps the same editor and timestamps, so the failure below can only come from the
      // action id that is not registered.
      val unknown = call.copy(actionId = "Test.NoSuchAction")
      assertInstanceOf(RdFailureResponse::class.java, connection.execute(unknown).single())
    }
    finally {
      ActionManager.getInstance().unregisterAction("Test.EditorCall")
    }
  }

  @Test
  fun `select-word the client calls selects the word at the host caret and tells the client to update its mouse selection`() {
    // Writes the file before opening it, so the text is known to be "select word\n" when the
    // client opens it.
    Files.writeString(Path.of(TestHost.project.basePath!!, "Words.txt"), "select word\n")
    val document = AreaClient.openDocument("Words.txt")
    val id = AreaClient.openTextControl(document)
    // The client's timestamps: the project's, and this editor's with an empty list, as sent with
    // an action request.
    val stamps = ActionTimestampSetModel(listOf(ProjectTimestampModel(TestHost.project.getRdProjectId()), EditorTimestampModel(id, emptyList())))
    // The cast fails the test if the host answers with a failure instead of a success.
    val response = connection.execute(RdCallEditorActionRequest("EditorSelectWord", id, stamps, null)).single() as RdSuccessResponse

    val caret = onEdt { BackendEditorHost.getInstance(AreaClient.session).tryGetOwnRemoteEditor(id)!!.caretModel.primaryCaret }
    // With the caret at 0, the word "select" covers offsets 0 to 6, so the selection is (0, 6).
    assertEquals(0 to 6, caret.selectionStart to caret.selectionEnd)
    // The response's patch must hold exactly one mouse-selection step, and it must name this
    // editor.
    assertEquals(listOf(RdUpdateMouseSelectionStateStep(EditorComponentId(id))), response.patch!!.features.filterIsInstance<RdUpdateMouseSelectionStateStep>())
  }
}
