/*
 * Handles a request to restart the application in monolith mode. runInMonolithMode checks, in
 * order, that the frontend was started from the backend, that a controller session exists and that
 * Restarter is supported, then asks the user to confirm. A failed check or a refusal ends the
 * call. After confirmation, a coroutine on the application scope tells the controller the host is
 * closing with reason EXIT, clears the main app arguments and forces an exit. The two private
 * helpers only show dialogs built from bundle texts.
 */
package com.jetbrains.rdserver.unattendedHost.customization.splitMode

import com.intellij.CommonBundle
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ExitStarter
import com.intellij.openapi.components.ComponentManagerEx
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.util.lifetime
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.ui.messages.MessagesService
import com.intellij.util.Restarter
import com.intellij.util.ui.UIUtil
import com.jetbrains.codeWithMe.model.UnattendedHostTerminationReason
import com.jetbrains.rd.platform.util.getApplicationOrNull
import com.jetbrains.rdserver.SplitBackendBundle
import com.jetbrains.rdserver.ui.notification.notifyControllerAboutHostClose
import com.jetbrains.rdserver.unattendedHost.controllerSessionOrNull
import com.jetbrains.rdserver.unattendedHost.customization.SplitModeCustomization

import kotlinx.coroutines.launch

object EnterMonolithModeManager {
  private val logger: Logger = thisLogger()

  fun runInMonolithMode(project: Project?) {

    logger.info("Run app in Monolith Mode action")

    if (!SplitModeCustomization.instance.isFrontendStartedFromBackend()) {
      logger.info("Application is running in Monolith mode already. Skip restart in Monolith mode action.")
      return
    }

    // Covers both a missing application and a missing controller session; either one ends with an
    // error log.
    val controllerSession = getApplicationOrNull()?.controllerSessionOrNull
    if (controllerSession == null) {
      logger.error("Unable to switch to Monolith Mode. Controller session is not initialized")
      return
    }

    // When restart is unsupported, the user sees an explanation instead of the confirmation
    // dialog.
    if (!Restarter.isSupported()) {
      showCannotRestartDialog(project)
      return
    }

    // Confirmation is asked only after every check passes, so the user is never asked for a
    // restart that this code would refuse.
    val isConfirmed = showConfirmationDialog(project)
    if (!isConfirmed) {
      return
    }

    (ApplicationManager.getApplication() as ComponentManagerEx).getCoroutineScope().launch {
      // This runs in the application coroutine scope, so runInMonolithMode returns without waiting
      // for the notification or the exit.
      logger.info("Notify a controller about host restart")
      // Uses the controller session's own lifetime and comes before the arguments are reset and
      // the exit is forced.
      notifyControllerAboutHostClose(
        controllerSession,
        controllerSession.lifetime,
        UnattendedHostTerminationReason.EXIT,
      )

      logger.info("Perform application restart to launch in Monolith Mode")
      // Empty main arguments mean the next launch gets none of this run's arguments.
      Restarter.setMainAppArgs(emptyList())
      ExitStarter.forceExitApplication("EnterMonolithModeManager requested restart", true)
    }
  }

  private fun showCannotRestartDialog(project: Project?) {
    val title = SplitBackendBundle.message("widget.EnterMonolithMode.text")
    // Running from sources gets its own message; otherwise the launcher message is shown.
    val message: String = if(PluginManagerCore.isRunningFromSources()) {
      SplitBackendBundle.message("action.EnterMonolithMode.restart.error.run.from.sources.message")
    }
    else {
      SplitBackendBundle.message("action.EnterMonolithMode.restart.error.run.from.launcher.message")
    }

    // Shows a single OK button with no do-not-ask checkbox; the bundle text is trimIndent-ed
    // first.
    MessagesService.getInstance().showMessageDialog(project = project, message = message.trimIndent(), title = title,
                                                    options = arrayOf<String>(CommonBundle.getOkButtonText()),
                                                    icon = UIUtil.getWarningIcon(), doNotAskOption = null /*no checkbox*/,
                                                    alwaysUseIdeaUI = true)
  }

  private fun showConfirmationDialog(project: Project?) : Boolean {
    val title: String = SplitBackendBundle.message("widget.EnterMonolithMode.text")
    val message: String = SplitBackendBundle.message("action.EnterMonolithMode.restart.application.confirmation.message")

    val result = Messages.showYesNoDialog(
      project,
      message.trimIndent(),
      title,
      Messages.getQuestionIcon()
    )

    // Any answer other than Yes, including closing the dialog, counts as refusal.
    return result == Messages.YES
  }
}
