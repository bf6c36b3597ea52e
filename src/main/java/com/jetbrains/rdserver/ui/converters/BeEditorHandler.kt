package com.jetbrains.rdserver.ui.converters

import com.intellij.openapi.editor.ex.EditorEx
import com.jetbrains.rd.ide.model.RichAttributedTextModel
import com.jetbrains.rd.ui.bedsl.extensions.UpdateFlag
import com.jetbrains.rdserver.toRichAttributedText

/**
 * Gives a [com.jetbrains.ide.model.uiautomation.BeEditor] the text of a host editor;
 * [reentrancyPreventer] keeps updates that the handler causes itself from being sent again.
 */
internal class BeEditorHandler {
  /**
   * Marks updates the handler makes itself, so they are not sent back again.
   */
  val reentrancyPreventer = UpdateFlag()

  /**
   * Only the plain document text is carried; the editor's highlighting is not.
   */
  fun createRichAttributedTextModel(editor: EditorEx): RichAttributedTextModel = editor.document.text.toRichAttributedText()
}
