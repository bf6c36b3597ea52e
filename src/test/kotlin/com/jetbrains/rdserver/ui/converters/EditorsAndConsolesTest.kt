/*
 * Checks what the host sends to a client when editors and consoles are converted with toBeModel
 * under TrackOptions for the Converting client's session. Each conversion leaves a copy editor,
 * found through BeEditorHost.tryGetOwnRemoteEditor, that shares the original document and lives as
 * long as the conversion's lifetime. Binding the model back through ViewBinders under the client's
 * id shows a further copy on the host, and a JLabel when the editor id is unknown. A
 * ConsoleViewImpl copy still points to its console, and a LanguageConsoleImpl becomes a BeConsole
 * whose history and command editors share the console's documents and whose prompt follows the
 * host. A text change in an EditorTextField reaches the client as a backend patch.
 */
package com.jetbrains.rdserver.ui.converters

import com.intellij.codeWithMe.ClientId
import com.intellij.execution.console.LanguageConsoleImpl
import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.EditorKind
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.ui.EditorTextField
import com.jetbrains.rd.ide.document.DocumentTextChange
import com.jetbrains.rd.ide.model.requestResponseModel
import java.util.concurrent.CopyOnWriteArrayList
import com.jetbrains.ide.model.uiautomation.BeConsole
import com.jetbrains.ide.model.uiautomation.BeConsoleViewImpl
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeEditorImpl
import com.jetbrains.ide.model.uiautomation.BeEditorTextField
import com.jetbrains.rd.ide.model.KernelAwareTextControlId
import com.jetbrains.rd.ui.bedsl.extensions.descendants
import com.jetbrains.rd.ide.model.documentsOperationModel
import com.jetbrains.rd.ui.bindable.ViewBinders
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.TestHost
import com.jetbrains.rdserver.core.protocol
import com.jetbrains.rdserver.editors.BackendEditorHost
import com.jetbrains.rdserver.ui.converters.Converting.client
import com.jetbrains.rdserver.ui.converters.Converting.edt
import com.jetbrains.rdserver.ui.converters.Converting.session
import java.awt.Component
import javax.swing.JLabel
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class EditorsAndConsolesTest {
  /**
   * A getter, so each use follows Converting's current session.
   */
  private val host get() = BackendEditorHost.getInstance(session)

  /** The editor whose component the view shows. */
  private fun shownIn(view: Component): Editor =
    EditorFactory.getInstance().allEditors.single { editor -> generateSequence<Component>(editor.component) { it.parent }.any { it === view } }

  @Test
  fun `an editor reaches the client as its own copy, released with the conversion, and the client's models of it are shown on the host by copies`() {
    val document = DocumentImpl("fun main() {}\n")
    val editor = edt { EditorFactory.getInstance().createEditor(document, TestHost.project, EditorKind.MAIN_EDITOR) }
    val lifetime = LifetimeDefinition()
    try {
      // The conversion runs on the event thread, and the lifetime owns what it creates for the
      // client.
      val model = edt { editor.contentComponent.toBeModel(TrackOptions(session), lifetime) } as BeEditorImpl
      val copy = host.tryGetOwnRemoteEditor(model.editorId)!!
      assertNotSame(editor, copy)
      // The copy edits the same document instance, so text stays shared without syncing.
      assertSame(document, copy.document)
      // The client's document model lists the model's editor id as a text control of that
      // document.
      assertTrue(client { session.protocol.documentsOperationModel.documents[model.editorId.documentId]!!.textControls.containsKey(model.editorId) })

      val views = LifetimeDefinition()
      // Bound under the client's id, the view shows an editor that is neither the original nor the
      // client's copy.
      val view = edt { ClientId.withExplicitClientId(session.clientId) { ViewBinders.bind(model, views) } }!!
      val shown = shownIn(view)
      assertTrue(shown !== editor && shown !== copy && shown.document === document, "the host shows a copy of the client's editor")
      // A text field wrapping the same editor model shows an editor over the same document.
      val field = BeEditorTextField(isViewer = false, isMultiline = false).also { it.editor.set(model) }
      val fieldView = edt { ClientId.withExplicitClientId(session.clientId) { ViewBinders.bind(field, views) } }!!
      assertSame(document, shownIn(fieldView).document)
      // Only kernelEditorId is changed to an unknown value, and binding it gives a JLabel rather
      // than an editor.
      val elsewhere = BeEditorImpl((model.editorId as KernelAwareTextControlId).copy(kernelEditorId = "no such editor"))
      assertInstanceOf(JLabel::class.java, edt { ClientId.withExplicitClientId(session.clientId) { ViewBinders.bind(elsewhere, views) } })
      // Ending the views' lifetime releases the host's view copies.
      views.terminate()
      TestHost.waitFor("the host's copies released") { (shown !in EditorFactory.getInstance().allEditors).takeIf { it } }

      // Ending the conversion lifetime releases the client's copy while the host's original editor
      // stays.
      lifetime.terminate()
      TestHost.waitFor("the client's copy released") { (copy !in EditorFactory.getInstance().allEditors).takeIf { it } }
      assertTrue(editor in EditorFactory.getInstance().allEditors, "the host's own editor stays")
    }
    finally {
      // Runs on every path, and the editor this test created is released explicitly.
      lifetime.terminate()
      edt { EditorFactory.getInstance().releaseEditor(editor) }
    }
  }

  @Test
  fun `a console reaches the client as a copy of its output editor that still knows its console, a language console with its input line and prompt`() {
    val console = ConsoleViewImpl(TestHost.project, true)
    console.print("hello\n", ConsoleViewContentType.NORMAL_OUTPUT)
    val language = LanguageConsoleImpl(TestHost.project)
    val lifetime = LifetimeDefinition()
    try {
      val model = edt { console.toBeModel(TrackOptions(session), lifetime) } as BeConsoleViewImpl
      val copy = host.tryGetOwnRemoteEditor(model.editorId)!!
      assertNotSame(console.editor, copy)
      // The copy carries the console in CONSOLE_VIEW_IN_EDITOR_VIEW, so code finding a console
      // from an editor still works.
      assertSame(console, copy.getUserData(ConsoleViewImpl.CONSOLE_VIEW_IN_EDITOR_VIEW))
      assertEquals("hello\n", copy.document.text)

      // The language console's model tree holds exactly one BeConsole.
      val shell = edt { language.component.toBeModel(TrackOptions(session), lifetime) }.descendants().filterIsInstance<BeConsole>().single()
      // Finds the single editor model inside a console part and returns the document of its copy.
      fun documentOf(part: BeControl) = host.tryGetOwnRemoteEditor(part.descendants().filterIsInstance<BeEditorImpl>().single().editorId)!!.document
      assertSame(language.editor!!.document, documentOf(shell.history))
      assertSame(language.consoleEditor.document, documentOf(shell.command))
      assertEquals("> ", shell.prompt.valueOrNull?.mainPrompt)
      language.consolePromptDecorator.mainPrompt = ">>> "
      // Setting the prompt on the host updates the model's prompt value.
      assertEquals(">>> ", shell.prompt.valueOrNull?.mainPrompt)
    }
    finally {
      lifetime.terminate()
      // Releases the output editor and both editors of the language console.
      edt { listOf(console.editor, language.editor, language.consoleEditor).forEach { EditorFactory.getInstance().releaseEditor(it) } }
    }
  }

  @Test
  fun `an editor text field reaches the client as an editor over its document, whose changes reach the client`() {
    val field = EditorTextField(DocumentImpl("one"), TestHost.project, false)
    val lifetime = LifetimeDefinition()
    try {
      val model = edt { field.toBeModel(TrackOptions(session), lifetime) }.descendants().filterIsInstance<BeEditorTextField>().single()
      // The field's model holds an editor model whose id names the copy over the field's document.
      val id = (model.editor.valueOrNull as BeEditorImpl).editorId
      assertSame(field.document, host.tryGetOwnRemoteEditor(id)!!.document)
      val changes = CopyOnWriteArrayList<DocumentTextChange>()
      // Client-side subscription to the host's document patches, keeping only text changes.
      client { session.protocol.documentsOperationModel.requestResponseModel.backendPatches.advise(lifetime) { changes += it.patch.changes.filterIsInstance<DocumentTextChange>() } }
      // Inserting at offset 3, the end of "one", must reach the client as one change with that
      // offset and text.
      edt { field.document.insertString(3, " two") }
      TestHost.waitFor("the field's change on the client") { changes.singleOrNull { it.documentId == id.documentId && it.offset == 3 && it.newText == " two" } }
    }
    finally {
      lifetime.terminate()
      edt { field.releaseEditor() }
    }
  }
}
