/*
 * Converts a Swing dialog built by a DialogWrapper into a BeDialog model and keeps the two in
 * step. tryGetDialogModel splits the content's BorderLayout into a body, an optional error row and
 * a button strip, and converts each with toBeModel. It then links the two sides: the wrapper's
 * exit code feeds the model result, and the model result closes the wrapper, with
 * dialogResultChangeFlag stopping each from echoing the other. The companion's applyModel takes a
 * client dialog's result, replays its event log onto the backend controls, then clicks the Swing
 * button stored as an extension by convertButtons.
 */
package com.jetbrains.rdserver.ui.modalDialogs

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.ui.DialogWrapperPeer
import com.intellij.openapi.util.Disposer
import com.jetbrains.ide.model.uiautomation.BeButton
import com.jetbrains.ide.model.uiautomation.BeCommonBehavior
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeControlSizeProportional
import com.jetbrains.ide.model.uiautomation.BeControlSizeType
import com.jetbrains.ide.model.uiautomation.BeDialog
import com.jetbrains.ide.model.uiautomation.BeEventLog
import com.jetbrains.ide.model.uiautomation.BeMarginType
import com.jetbrains.ide.model.uiautomation.BePredefinedBehaviorButton
import com.jetbrains.ide.model.uiautomation.BeSizingType
import com.jetbrains.ide.model.uiautomation.DialogComponentId
import com.jetbrains.ide.model.uiautomation.DialogModality
import com.jetbrains.ide.model.uiautomation.DialogResult
import com.jetbrains.rd.framework.base.RdBindableBase
import com.jetbrains.rd.ide.model.RdProjectId
import com.jetbrains.rd.ui.bedsl.predefinedBehaviorButton
import com.jetbrains.rd.ui.bedsl.dsl.verticalGrid
import com.jetbrains.rd.ui.bedsl.dsl.util.BeMarginsBuilder
import com.jetbrains.rd.ui.bedsl.extensions.descendants
import com.jetbrains.rd.ui.bedsl.extensions.descendantsOfType
import com.jetbrains.rd.ui.bedsl.extensions.ignoreOnReentrancy
import com.jetbrains.rd.ui.bedsl.extensions.UpdateFlag
import com.jetbrains.rd.ui.bedsl.util.BeUtil.Companion.getHierarchyId
import com.jetbrains.rd.ui.bedsl.util.execute
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.reactive.adviseNotNull
import com.jetbrains.rdserver.ui.converters.toBeModel
import com.jetbrains.rdserver.ui.converters.TrackOptions
import com.jetbrains.rdserver.ui.dialogs.HostDialogsRegistry

import java.awt.BorderLayout
import java.util.concurrent.CompletableFuture

import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JPanel

/**
 * The flag is a field, so every dialog converted by one instance shares the same reentrancy guard.
 */
class DialogConverter(private val session: ClientAppSession) {
  // Prevents the Swing exit code and the model result from updating each other in a loop
  private val dialogResultChangeFlag = UpdateFlag()

  fun tryGetDialogModel(
    peer: DialogWrapperPeer,
    dialogWrapper: DialogWrapper,
    content: JComponent?,
    lifetime: LifetimeDefinition,
    projectId: RdProjectId?,
    actionCallback: CompletableFuture<*>
  ): BeDialog? {
    // Without content there is nothing to convert, so no model is produced.
    if(content == null) {
      return null
    }

    // Declared outside the try, so a failure before construction returns null and a later failure
    // returns the dialog as far as it was wired.
    var dialog: BeDialog? = null
    try {
      // Falls back to the whole content when it has no BorderLayout or no center child.
      val centerPane = content.extractCenterPane().run {
        // IJ UI Model -> BE Model
        toBeModel(TrackOptions(session), lifetime.lifetime)
      }
      val southPane = content.extractSouthPane()
      val buttons = mutableListOf<BeButton>()
      // The south pane's center is the error text and its own south is the button row; a south
      // pane without a BorderLayout is converted whole as the error text.
      val errorText = southPane?.extractCenterPane()?.run {
        // IJ UI Model -> BE Model
        toBeModel(TrackOptions(session), lifetime.lifetime)
      }

      // With an error row, the body fills the remaining height and the error sits below it at its
      // natural size.
      val dialogContent = if(errorText != null) {
        verticalGrid {
          row(BeSizingType.Fill) {
            centerPane
          }
          row {
            errorText
          }
        }
      } else {
        centerPane
      }

      // Uses dimensionKey when set, else the root pane UI id plus the title, e.g. "RootPaneUI" and
      // "Settings" give "RootPaneUI.Settings".
      val dialogId = dialogWrapper.dimensionKey ?: "${dialogWrapper.rootPane.uiClassID}.${dialogWrapper.title}"
      dialog = BeDialog(
        projectId,
        DialogModality.MODAL,
        peer.title,
        BeControlSizeProportional(BeControlSizeType.FIT_TO_CONTENT, 1.0f),
        dialogWrapper.isResizable,
        BeMarginsBuilder.allSidesMargin(BeMarginType.DefaultDialogMargin),
        BeEventLog(DialogComponentId(dialogId)),
      )

      // Runs after the dialog exists, because the help and accept buttons are stored on it and the
      // accept button writes its result.
      southPane
        ?.extractSouthPane()
        ?.let {
          convertButtons(dialog, peer, dialogWrapper, it, buttons, lifetime.lifetime)
        }

      dialog.controlId.set(dialogId)
      dialog.content.set(dialogContent)
      // Holds only ordinary buttons; the help and default buttons go to their own slots instead.
      dialog.buttons.set(buttons)

      // Runs when the wrapper is disposed. NEXT_USER_EXIT_CODE also counts as OK, and any other
      // code leaves the result unchanged, while the callback is completed in every case.
      Disposer.register(dialogWrapper.disposable) {
        // Skipped when the close came from the result handler below, so the result is not written
        // back.
        dialogResultChangeFlag.ignoreOnReentrancy {
          HostDialogsRegistry.LOG.debug("dialog closed with exitcode ${dialogWrapper.exitCode}")

          when(dialogWrapper.exitCode) {
            DialogWrapper.OK_EXIT_CODE -> {
              dialog.result.set(DialogResult.OK)
            }

            DialogWrapper.CANCEL_EXIT_CODE -> {
              dialog.result.set(DialogResult.CANCEL)
            }

            DialogWrapper.NEXT_USER_EXIT_CODE -> {
              dialog.result.set(DialogResult.OK)
            }
          }
        }

        actionCallback.complete(null)
      }

      // Client result to Swing: every value other than OK closes with the cancel code, e.g. CLOSE
      // gives CANCEL_EXIT_CODE.
      dialog.result.adviseNotNull(lifetime.lifetime) {result: DialogResult ->
        dialogResultChangeFlag.ignoreOnReentrancy {
          val exitCode = when(result) {
            DialogResult.OK -> DialogWrapper.OK_EXIT_CODE
            DialogResult.CANCEL -> DialogWrapper.CANCEL_EXIT_CODE
            DialogResult.CLOSE -> DialogWrapper.CANCEL_EXIT_CODE
            DialogResult.NONE -> DialogWrapper.CANCEL_EXIT_CODE
          }

          dialogWrapper.close(exitCode)
        }
      }
    }
    catch (pce: ProcessCanceledException) {
      // Rethrown so cancellation propagates instead of being logged as a conversion failure.
      throw pce
    }
    catch (e: Exception) {
      // Other failures are only logged, and the method returns whatever the dialog variable holds.
      HostDialogsRegistry.LOG.debug("Dialog cannot be converted", e)
    }

    return dialog
  }


  private fun JComponent.extractCenterPane(): JComponent =
    (layout as? BorderLayout)?.getLayoutComponent(this, BorderLayout.CENTER) as? JComponent ?: this

  private fun JComponent.extractSouthPane(): JComponent? =
    (layout as? BorderLayout)?.getLayoutComponent(this, BorderLayout.SOUTH) as? JComponent

  private fun convertButtons(
    dialog: BeDialog,
    peer: DialogWrapperPeer,
    dialogWrapper: DialogWrapper,
    panel: JComponent,
    result: MutableList<BeButton>,
    lifetime: Lifetime
  ) {
    // Walks nested JPanels depth first, so ordinary buttons keep their on-screen component order.
    panel.components.forEach {
      if(it is JPanel) {
        convertButtons(dialog, peer, dialogWrapper, it, result, lifetime)
      } else if(it is JButton) {
        // A JButton is used only when its converted tree has exactly one BeButton; otherwise it is
        // dropped.
        it.toBeModel(TrackOptions(session), lifetime)
          .descendantsOfType(BeButton::class.java)
          .singleOrNull()
          ?.let { button ->
            var realButton: BeControl = button

            if(it.getClientProperty("JButton.buttonType") == "help")
            {
              // Predefined help button
              val buttonWithBehavior = predefinedBehaviorButton(
                button.content,
                lifetime,
                BeCommonBehavior.DIALOG_HELP,
                button.style,
                button.controlId.value
              ) {
                // The help button's click is forwarded straight to the Swing button.
                it.doClick()
              }
              dialog.helpButton.set(buttonWithBehavior)
            } else if (it == dialogWrapper.rootPane.defaultButton) {
              //Predefined accept button
              val buttonWithBehavior =
                predefinedBehaviorButton(
                  button.content,
                  lifetime,
                  BeCommonBehavior.DIALOG_ACCEPT_BUTTON,
                  button.style,
                  button.controlId.value
                ) {
                  // Setting OK triggers the result handler, which closes the wrapper with
                  // OK_EXIT_CODE.
                  dialog.result.set(DialogResult.OK)
                }

              dialog.acceptButton.set(buttonWithBehavior)
              // The accept button carries the Swing-button extension, which lets clickRealButton
              // find it later.
              realButton = buttonWithBehavior
            } else {
              result += button
            }
            (realButton as RdBindableBase).getOrCreateExtension("BeUtil.RealButton", JButton::class) { it }
          }
      }
    }
  }


  companion object {
    fun BeDialog.applyModel(clientDialog: BeDialog) {
      // Cancel clicks the real cancel button, or sets CANCEL directly if that fails; any result
      // other than OK or CANCEL becomes CLOSE.
      when (clientDialog.result.valueOrNull) {
        DialogResult.CANCEL -> if (this.cancelButton.value?.clickRealButton() != true) {
          result.set(DialogResult.CANCEL)
        }
        DialogResult.OK -> {
          // Events are replayed before the accept click, so the Swing controls hold the client's
          // values when the action runs.
          applyModelByLog(this, clientDialog)

          if (this.acceptButton.value?.clickRealButton() != true) {
            result.set(DialogResult.CANCEL)
          }
        }
        else -> result.set(DialogResult.CLOSE)
      }

      // Resets the client result so the same result is not applied twice.
      clientDialog.result.set(DialogResult.CLOSE)
    }

    private fun BePredefinedBehaviorButton.clickRealButton(): Boolean {
      // With no stored button the factory creates a plain Any, the cast yields null, and the
      // method logs an error and returns false.
      val realButton: JButton? = (this as RdBindableBase).getOrCreateExtension("BeUtil.RealButton", Any::class) { Any() } as? JButton
      return if (realButton?.isEnabled == true) {
        realButton.doClick()
        true
      } else {
        Logger.getInstance(DialogConverter::class.java).error("Unable to perform action on dialog wrapper")
        false
      }
    }

    private fun applyModelByLog(dialog: BeDialog, clientDialog: BeDialog) {
      clientDialog.eventLog?.events?.forEach { event ->
        val backendModels = dialog.content.valueOrNull?.descendants() ?: return
        backendModels.firstOrNull { it.getHierarchyId(dialog) == event.hierarchyControlId }
          ?.execute(event)
      }
    }
  }
}
