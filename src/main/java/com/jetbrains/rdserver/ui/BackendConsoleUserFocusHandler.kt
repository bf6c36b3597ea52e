/*
 * Translates focus inside a language console panel into a focus node and back. getNode records
 * whether the focus owner lies in the command editor (true) or in the other editor (false). follow
 * uses the same isCommandEditor flag to return the matching component.
 */
package com.jetbrains.rdserver.ui

import com.intellij.execution.console.LanguageConsoleImpl
import com.intellij.util.ui.UIUtil
import com.jetbrains.codeWithMe.model.RdConsoleFocusNode
import com.jetbrains.rd.platform.codeWithMe.focus.UserFocusHandler

import java.awt.Component

class BackendConsoleUserFocusHandler : UserFocusHandler<RdConsoleFocusNode, LanguageConsoleImpl.ConsoleEditorsPanel> {
  override fun isOptional(): Boolean = true

  override fun acceptComponent(component: Component) = component is LanguageConsoleImpl.ConsoleEditorsPanel

  override fun getNode(component: LanguageConsoleImpl.ConsoleEditorsPanel, focusOwner: Component): RdConsoleFocusNode? {
    val console = component.console
    // The command editor is checked first; if focus lies in neither editor, null is returned.
    if (UIUtil.isAncestor(console.consoleEditor.component, focusOwner)) {
      return RdConsoleFocusNode(true)
    }
    // The !! throws if the console has no editor.
    val editor = console.editor!!
    if (UIUtil.isAncestor(editor.component, focusOwner)) {
      return RdConsoleFocusNode(false)
    }
    return null
  }

  override fun follow(component: LanguageConsoleImpl.ConsoleEditorsPanel, focusNode: RdConsoleFocusNode, activate: Boolean): Component {
    val console = component.console
    return if (focusNode.isCommandEditor) {
      console.consoleEditor.component
    } else {
      val editor = console.editor!!
      editor.component
    }
  }
}
