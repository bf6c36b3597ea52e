/*
 * Mirrors each change in a platform editor's document into the text property of its BeEditor
 * model, rebuilding the whole rich attributed text through the handler.
 */
package com.jetbrains.rdserver.ui.converters

import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.editor.ex.EditorEx
import com.jetbrains.ide.model.uiautomation.BeEditor
import com.jetbrains.rd.ui.bedsl.extensions.ignoreOnReentrancy

internal class BeEditorHandlerDocumentListener(private val handler: BeEditorHandler, private val beEditor: BeEditor, private val editor: EditorEx) : DocumentListener {
  override fun documentChanged(event: DocumentEvent) {
    // The handler's shared reentrancy preventer ignores a change raised while it is already
    // active, so the update is not echoed back into the model.
    handler.reentrancyPreventer.ignoreOnReentrancy {
      beEditor.text.text.set(handler.createRichAttributedTextModel(editor))
    }
  }
}
