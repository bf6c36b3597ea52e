// Stand-in for the protocol library's UI binding: a text field showing a host editor that can be swapped for another.
package com.jetbrains.rd.ui.bindable.views.customControls

import com.intellij.openapi.editor.ex.EditorEx
import java.awt.BorderLayout
import javax.swing.BorderFactory
import javax.swing.JPanel
import javax.swing.UIManager

class SynchronizedEditorTextField(shouldHaveBorder: Boolean) : JPanel(BorderLayout()) {
  private var shown: EditorEx? = null

  init {
    if (shouldHaveBorder) border = UIManager.getBorder("TextField.border") ?: BorderFactory.createEtchedBorder()
  }

  /** Shows [editor] in place of the one shown before. */
  fun setEditor(editor: EditorEx) {
    shown?.component?.let { remove(it) }
    shown = editor
    add(editor.component, BorderLayout.CENTER)
    revalidate()
    repaint()
  }
}
