/*
 * Answers message dialogs raised on behalf of a remote client without showing them, while the
 * session owner still gets the normal dialog from the parent service. For other sessions, the
 * button labels are matched against the standard OK, Cancel, Yes and No texts to pick a dialog
 * kind. The answer is then the caller's default index when the session's lucky-UI helper allows it
 * for this title, otherwise a fixed refusal value.
 */
package com.jetbrains.rdserver.ui

import com.intellij.CommonBundle
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DoNotAskOption
import com.intellij.openapi.ui.ExitActionType
import com.intellij.openapi.ui.Messages
import com.intellij.ui.messages.MessagesServiceImpl
import com.intellij.util.application
import com.jetbrains.rdserver.ui.feelLuckUi.BackendFeelLuckyUiHelper
import org.jetbrains.annotations.Nls
import java.awt.Component
import javax.swing.Icon

/**
 * Doesn't show modal dialogs to remote clients; instead immediately returns a fixed choice
 * or, when allowed, the default one.
 */
class BackendMessagesService : MessagesServiceImpl() {
  override fun showMessageDialog(
    project: Project?,
    parentComponent: Component?,
    message: @Nls String?,
    title: @Nls String?,
    options: Array<out @Nls String>,
    defaultOptionIndex: Int,
    focusedOptionIndex: Int,
    icon: Icon?,
    doNotAskOption: DoNotAskOption?,
    alwaysUseIdeaUI: Boolean,
    helpId: String?,
    invocationPlace: String?,
    exitActionTypes: Array<out ExitActionType>
  ): Int {
    val currentSession = ClientSessionsUtil.getCurrentSession(application)
    if (currentSession.isOwner) {
      return super.showMessageDialog(project, parentComponent, message, title, options, defaultOptionIndex, focusedOptionIndex, icon, doNotAskOption, alwaysUseIdeaUI, helpId, invocationPlace, exitActionTypes)
    }

    logger.info("Not showing a modal dialog to a remote client; Title: $title; Message: $message; Options: ${options.joinToString()}")

    // Matching compares whole lists, in order and by exact text, so ["No", "Yes"] or any custom
    // labels fall to OK_CANCEL and answer -1 when no default may be used.
    val dialogType = when (options.toList()) {
      listOf(CommonBundle.getOkButtonText()) -> DialogType.OK
      listOf(CommonBundle.getOkButtonText(), CommonBundle.getCancelButtonText()) -> DialogType.OK_CANCEL
      listOf(CommonBundle.getYesButtonText(), CommonBundle.getNoButtonText()) -> DialogType.YES_NO
      listOf(CommonBundle.getYesButtonText(), CommonBundle.getNoButtonText(), CommonBundle.getCancelButtonText()) -> DialogType.YES_NO_CANCEL
      else -> DialogType.OK_CANCEL
    }

    // An OK-only dialog has one possible answer, so it returns OK without consulting the helper.
    if (dialogType == DialogType.OK) {
      return Messages.OK
    }

    val luckyHelper = BackendFeelLuckyUiHelper.getInstance(currentSession)
    return if (luckyHelper.mayUseDefaultValueInMessageBox(title)) {
      defaultOptionIndex
    } else {
      // Without a permitted default, dialogs with Cancel and unrecognized ones return -1, which
      // matches no option index; Yes/No dialogs return NO.
      when (dialogType) {
        DialogType.YES_NO_CANCEL, DialogType.OK_CANCEL -> -1
        else -> Messages.NO
      }
    }
  }

  companion object {
    private val logger = logger<BackendMessagesService>()
  }

  private enum class DialogType {
    OK, OK_CANCEL, YES_NO, YES_NO_CANCEL
  }
}
