// Stand-in for the IDE platform: a text field with a browse button that would open a file chooser (none can be shown headless).
package com.intellij.openapi.ui

import com.intellij.openapi.fileChooser.FileChooserDescriptor
import com.intellij.openapi.ui.BrowseFolderDescriptor.Companion.convertPathToText
import com.intellij.openapi.ui.BrowseFolderDescriptor.Companion.convertTextToPath
import java.awt.BorderLayout
import javax.swing.JButton
import javax.swing.JPanel
import javax.swing.JTextField

class TextFieldWithBrowseButton(val descriptor: FileChooserDescriptor) : JPanel(BorderLayout()) {
  val textField = JTextField()

  init {
    add(textField, BorderLayout.CENTER)
    // The button has no listener here; in the IDE it opens a file chooser.
    add(JButton("..."), BorderLayout.EAST)
  }

  /** The path in the field. */
  var text: String
    get() = descriptor.convertTextToPath(textField.text)
    set(value) { textField.text = descriptor.convertPathToText(value) }
}
