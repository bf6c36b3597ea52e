/*
 * Checks the Alt+Enter menu model that AltEnterMenu builds for a client from a hand-filled
 * CachedIntentions. menu() writes a small text file once, opens a main editor on it on the EDT,
 * and adds two entries to the cache: an error fix that carries an option action, and an intention
 * that runs an inspection. It returns the model together with its editor. The test drives the
 * guest's model through the guest's connection, running the fix and then the option from its
 * expanded submenu, and judges each by the text it puts in front of the document. Both menus share
 * one lifetime, which ends before their editors are released.
 */
package com.jetbrains.rdserver.ui.intentions

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.codeInsight.intention.impl.CachedIntentions
import com.intellij.codeInsight.intention.impl.IntentionActionWithTextCaching
import com.intellij.codeInspection.actions.RunInspectionIntention
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.command.CommandProcessor
import com.intellij.openapi.editor.EditorKind
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiFile
import com.jetbrains.ide.model.popups.RdPopupMenuItemKind
import com.jetbrains.ide.model.popups.RdPopupMenuModel
import com.jetbrains.ide.model.popups.RdPopupSubmenuExpandRequest
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.TestHost
import com.jetbrains.rdserver.TestHost.waitFor
import com.jetbrains.rdserver.ui.UiClient
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Puts [prefix] at the start of the file. */
private class Prepend(private val prefix: String) : IntentionAction {
  /**
   * The menu shows this as the item's label. The test reads it back by joining the item's text
   * parts, giving "Prepend fixed " for the error fix.
   */
  override fun getText() = "Prepend $prefix"
  override fun getFamilyName() = "Prepend"
  override fun isAvailable(project: Project, editor: Editor?, file: PsiFile?) = true
  /**
   * Document edits need a write action. The command wraps it so the insert runs as one step named
   * by the item's text. Each call inserts at offset 0, so later prefixes end up in front of
   * earlier ones.
   */
  override fun invoke(project: Project, editor: Editor, file: PsiFile?) {
    CommandProcessor.getInstance().executeCommand(project, {
      ApplicationManager.getApplication().runWriteAction { editor.document.insertString(0, prefix) }
    }, text, null)
  }
}

/**
 * An inspection-running intention that is always available and does nothing when invoked. Only its
 * kind matters: the controller's menu lists it and the guest's does not.
 */
private class RunAll : RunInspectionIntention("All") {
  override fun isAvailable(project: Project, editor: Editor?, file: PsiFile?) = true
  override fun invoke(project: Project, editor: Editor, file: PsiFile?) {}
}

class AltEnterMenuTest {
  /**
   * Created on first use by writing "text\n" to Intentions.txt under the project base and then
   * looking the file up through the local file system. Both menus built in the test open editors
   * on this same file.
   */
  private val file by lazy {
    Files.writeString(Path.of(TestHost.project.basePath!!, "Intentions.txt"), "text\n")
    LocalFileSystem.getInstance().findFileByPath("${TestHost.project.basePath}/Intentions.txt")!!
  }

  /**
   * Builds the menu on the EDT for the given session. The editor is returned so the caller can
   * check the document's text and release the editor; the caller also owns the lifetime.
   */
  private fun menu(session: ClientProjectSession, lifetime: LifetimeDefinition): Pair<RdPopupMenuModel, Editor> = TestHost.onEdt {
    val document = FileDocumentManager.getInstance().getDocument(file)!!
    val editor = EditorFactory.getInstance().createEditor(document, TestHost.project, EditorKind.MAIN_EDITOR)
    val cached = CachedIntentions(TestHost.project, PsiDocumentManager.getInstance(TestHost.project).getPsiFile(document), editor)
    // The option action attached to the error fix is what gives its item a submenu; the test runs
    // the option after expanding that submenu.
    cached.errorFixes.add(IntentionActionWithTextCaching(Prepend("fixed "), 0).apply { optionActions.add(Prepend("option ")) })
    cached.intentions.add(IntentionActionWithTextCaching(RunAll(), 0))
    AltEnterMenu(session, editor).createModel(lifetime, cached) to editor
  }

  @Test
  fun `the Alt+Enter menu lists the intentions for the client, runs the chosen one and opens its options`() {
    val lifetime = LifetimeDefinition()
    val (model, editor) = menu(UiClient.projectSession, lifetime)
    // The !! expects the model's item list to be set already when createModel returns.
    val items = model.items.valueOrNull!!.items
    assertEquals(listOf("Prepend fixed " to RdPopupMenuItemKind.ErrorFix), items.map { it.text.parts.joinToString("") { p -> p.text } to it.rdKind },
                 "a guest is not offered to run an inspection")
    assertTrue(items.single().showExpandSubmenu)

    // Runs the item's id from the guest's side. The Boolean result of the call must be true.
    assertTrue(UiClient.connection.act { runBlocking { model.executeItem.startSuspending(items.single().id) } })
    // The edit lands asynchronously. The lambda yields the text only once it starts with the fix's
    // prefix, and waitFor keeps polling while it yields null.
    waitFor("the intention's change") { editor.document.text.takeIf { it.startsWith("fixed ") } }

    // The guest asks for the submenu by setting a request on the model. The host answers by
    // filling the request's submenu property, which waitFor polls.
    val request = RdPopupSubmenuExpandRequest(items.single().id)
    UiClient.connection.act { model.expandSubmenu.set(request) }
    val submenu = waitFor("the options") { request.submenu.valueOrNull }
    val option = submenu.items.valueOrNull!!.items.single()
    assertTrue(UiClient.connection.act { runBlocking { submenu.executeItem.startSuspending(option.id) } })
    // The option's prefix goes in front of the fix's, so the document now reads "option fixed
    // text\n".
    waitFor("the option's change") { editor.document.text.takeIf { it.startsWith("option fixed ") } }

    // The same cache contents built for the controller's session keep both items, the error fix
    // and the inspection runner.
    val (controllerMenu, controllerEditor) = menu(TestHost.projectSession(TestHost.controller), lifetime)
    assertEquals(2, controllerMenu.items.valueOrNull!!.items.size, "the controller is offered every intention")
    // Ending the shared lifetime ends both menu models. Editors made by createEditor must be
    // released, and this is done on the EDT.
    lifetime.terminate()
    TestHost.onEdt { listOf(editor, controllerEditor).forEach { EditorFactory.getInstance().releaseEditor(it) } }
  }
}
