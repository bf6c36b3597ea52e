/*
 * Converts console views. Language consoles are converted as ordinary panels. For any other
 * console, the editor is copied for the client session and registered with the session's
 * BackendEditorHost. The console is then sent as a BeConsoleViewImpl that holds only the resulting
 * editor id. The copy also gets the original editor's later popup handlers and its user-data link
 * back to the console view.
 */
package com.jetbrains.rdserver.ui.converters

import com.intellij.execution.console.LanguageConsoleImpl
import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.editor.impl.EditorImpl
import com.jetbrains.ide.model.uiautomation.BeConsoleViewImpl
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.editors.BackendEditorHost
import javax.swing.JPanel

class ConsoleViewImplConverter : RdConverter<ConsoleViewImpl> {
  companion object {
    private val logger = Logger.getInstance(ConsoleViewImplConverter::class.java)
  }

  override fun convert(component: ConsoleViewImpl, trackOptions: TrackOptions, lifetime: Lifetime): BeControl {
    when (component) {
      is LanguageConsoleImpl -> {
        // Language consoles are converted by the panel converter, so their child components are
        // handled like any other panel content.
        return JPanelConverter().convert(component as JPanel, trackOptions, lifetime)
      }
      else -> {
        // Called for its side effect before the editor is read
        component.component
        // The console's editor must be an EditorEx, or this cast throws.
        val editor = component.editor as EditorEx
        // bindEditor returns the id that the client model uses to refer to the copied editor.
        val editorId = BackendEditorHost.getInstance(trackOptions.session).bindEditor(
          copyConsoleEditor(editor, trackOptions.session, lifetime)
        )

        return BeConsoleViewImpl(editorId)
      }
    }
  }

  fun copyConsoleEditor(editor: EditorEx, session: ClientAppSession, lifetime: Lifetime): EditorEx {
    val newEditor = copyEditor(session, editor, lifetime)
    // Register all additional popup handlers after the initial one
    (editor as EditorImpl).popupHandlers.asSequence().drop(1).forEach { newEditor.installPopupHandler(it) }

    val consoleView = editor.getUserData(ConsoleViewImpl.CONSOLE_VIEW_IN_EDITOR_VIEW)
    // The console-view link is copied even when it is null, so code that looks up the console from
    // the copy finds the same console the original had.
    newEditor.putUserData(ConsoleViewImpl.CONSOLE_VIEW_IN_EDITOR_VIEW, consoleView)

    if (consoleView == null) logger.warn("Tried to copy a console's editor, but the editor doesn't have " +
                                                 "a console bound to it, editor=$editor")

    return newEditor
  }
}
