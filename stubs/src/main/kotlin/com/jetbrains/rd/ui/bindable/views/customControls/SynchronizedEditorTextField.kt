// Stand-in for the protocol library's UI integration: a text field that shows an editor given to it, which may be replaced.
package com.jetbrains.rd.ui.bindable.views.customControls

import com.intellij.openapi.editor.ex.EditorEx
import java.awt.BorderLayout
import javax.swing.BorderFactory
import javax.swing.JPanel

class SynchronizedEditorTextField(hasBorder: Boolean) : JPanel(BorderLayout()) {
  private var current: EditorEx? = null

  val editor: EditorEx? get() = current

  init {
    if (hasBorder) border = BorderFactory.createEtchedBorder()
  }

  fun setEditor(editor: EditorEx) {
    current?.let { remove(it.component) }
    current = editor
    add(editor.component, BorderLayout.CENTER)
    revalidate()
  }
}
