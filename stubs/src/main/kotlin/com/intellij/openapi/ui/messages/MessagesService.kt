// Stand-in for the IDE platform: shows message boxes (an application service the plugin overrides).
package com.intellij.openapi.ui.messages

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DoNotAskOption
import com.intellij.openapi.ui.ExitActionType
import com.intellij.ui.messages.MessagesServiceImpl
import java.awt.Component
import javax.swing.Icon

interface MessagesService {
  /** Returns the index of the chosen option, or -1 when the box was closed. */
  fun showMessageDialog(project: Project?, parentComponent: Component? = null, message: String?, title: String?, options: Array<out String>,
                        defaultOptionIndex: Int = 0, focusedOptionIndex: Int = -1, icon: Icon?, doNotAskOption: DoNotAskOption?,
                        alwaysUseIdeaUI: Boolean = false, helpId: String? = null, invocationPlace: String? = null,
                        exitActionTypes: Array<out ExitActionType> = emptyArray()): Int

  companion object {
    @JvmStatic
    fun getInstance(): MessagesService {
      val app = ApplicationManager.getApplication()
      return app.getService(MessagesService::class.java) ?: app.getService(MessagesServiceImpl::class.java)
    }
  }
}
