// Stand-in for the protocol library's IDE integration: a demo window of common Swing components, to try showing host windows on a client.
package com.jetbrains.rd.platform.codeWithMe.demo

import com.intellij.openapi.diagnostic.logger
import java.awt.BorderLayout
import java.awt.GraphicsEnvironment
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.JTextField
import javax.swing.SwingUtilities

object ShowDemoLuxWindowAction {
  /** Opens the demo window (on the event thread); without a display it is only logged. */
  fun showWindow() {
    if (GraphicsEnvironment.isHeadless()) {
      logger<ShowDemoLuxWindowAction>().info("No display: the demo window is not shown")
      return
    }
    SwingUtilities.invokeLater {
      val log = JTextArea(8, 40)
      val field = JTextField(20)
      val controls = JPanel().apply {
        add(JLabel("Text:"))
        add(field)
        add(JCheckBox("Option"))
        add(JButton("Add").apply { addActionListener { log.append(field.text + "\n") } })
      }
      JFrame("Demo window").apply {
        defaultCloseOperation = JFrame.DISPOSE_ON_CLOSE
        contentPane.add(controls, BorderLayout.NORTH)
        contentPane.add(JScrollPane(log), BorderLayout.CENTER)
        pack()
        setLocationRelativeTo(null)
        isVisible = true
      }
    }
  }
}
