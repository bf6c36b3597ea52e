/*
 * Restarts the running IDE so that it comes back in split mode, unless the frontend was already
 * started from this backend. Control passes from runAppInSplitMode to performRestart. That method
 * either shows a warning when restarting is unsupported, or asks for confirmation and then sets
 * the restart argument and exits. Both dialogs use the same bundle title.
 */
package com.jetbrains.rdserver.unattendedHost.customization.splitMode

import com.intellij.CommonBundle
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.ui.messages.MessagesService
import com.intellij.util.Restarter
import com.intellij.util.application
import com.intellij.util.ui.UIUtil
import com.jetbrains.rdserver.SplitBackendBundle
import com.jetbrains.rdserver.unattendedHost.customization.SplitModeCustomization

object EnterSplitModeManager {

  private val logger = Logger.getInstance(EnterSplitModeManager::class.java)

  fun runAppInSplitMode(project: Project?) {
    logger.info("Run app in Split mode action")

    // Returning here keeps a second restart from being triggered while split mode is already
    // active.
    if (SplitModeCustomization.getInstance().isFrontendStartedFromBackend()) {
      logger.info("Application is running in Split Mode already. Skip restart in Split Mode action.")
      return
    }

    performRestart(project)
  }

  private fun performRestart(project: Project?) {
    logger.info("Perform application restart to launch in Split Mode")

    // When restarting is unsupported, only a warning is shown and the application keeps running.
    if (!Restarter.isSupported()) {
      showCannotRestartDialog(project)
      return
    }

    if (!showConfirmationDialog(project)) return

    // The restarted application receives "splitMode" as its main argument
    Restarter.setMainAppArgs(listOf("splitMode"))
    // The restart argument must be set before the exit is triggered so that the restart picks it
    // up. The exit is queued to run later on the application's event thread, after this call
    // returns.
    application.invokeLater { application.exit(false, true, true) }
  }

  private fun showCannotRestartDialog(project: Project?) {
    val title = SplitBackendBundle.message("widget.EnterSplitMode.text")
    // The message key depends on whether the IDE runs from sources or from a launcher, and
    // trimIndent removes common leading indentation from the bundle text.
    val message = SplitBackendBundle.message(
      if (PluginManagerCore.isRunningFromSources())
        "action.EnterSplitMode.restart.error.run.from.sources.message"
      else
        "action.EnterSplitMode.restart.error.run.from.launcher.message"
    ).trimIndent()
    MessagesService.getInstance().showMessageDialog(
      project = project,
      message = message,
      title = title,
      options = arrayOf(CommonBundle.getOkButtonText()),
      icon = UIUtil.getWarningIcon(),
      doNotAskOption = null,
      alwaysUseIdeaUI = true
    )
  }

  private fun showConfirmationDialog(project: Project?): Boolean {
    val title = SplitBackendBundle.message("widget.EnterSplitMode.text")
    val message = SplitBackendBundle.message("action.EnterSplitMode.restart.application.confirmation.message").trimIndent()
    // Any answer other than Yes, including closing the dialog, counts as refusal, and no restart
    // happens.
    return Messages.showYesNoDialog(project, message, title, Messages.getQuestionIcon()) == Messages.YES
  }
}
