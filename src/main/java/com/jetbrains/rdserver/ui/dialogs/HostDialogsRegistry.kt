/*
 * Shows a dialog for a remote client by turning its peer into a `BeDialog` model and sending it
 * over the session protocol. Modal dialogs on non-controller sessions never block.
 * `tryProcessModalDialog` accepts, cancels, forwards or refuses them according to the session's
 * silent option, and returns whether the wrapper should survive. Other dialogs are added to the
 * `activeDialogs` list while the calling thread pumps the IDE event queue until the client removes
 * that model. `beModalDialogs` links two calls for one forwarded modal dialog: the first publishes
 * the model, the second applies the stored model and forgets it.
 */
package com.jetbrains.rdserver.ui.dialogs

import com.intellij.ide.IdeEventQueue
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.rd.defineNestedLifetime
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.ui.DialogWrapperPeer
import com.intellij.openapi.util.ClassExtension
import com.intellij.util.containers.CollectionFactory
import com.jetbrains.ide.model.uiautomation.BeDialog
import com.jetbrains.ide.model.uiautomation.DialogComponentId
import com.jetbrains.ide.model.uiautomation.getUIAutomationInteractionModel
import com.jetbrains.rd.ide.model.ChangeReason
import com.jetbrains.rd.ide.model.RdModalDialogStep
import com.jetbrains.rd.ide.model.RdProjectId
import com.jetbrains.rd.platform.client.getProjectSession
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IViewableList
import com.jetbrains.rd.util.reactive.adviseUntil
import com.jetbrains.rdserver.core.protocol
import com.jetbrains.rdserver.requests.getEngine
import com.jetbrains.rdserver.ui.feelLuckUi.BackendFeelLuckyUiHelper
import com.jetbrains.rdserver.ui.feelLuckUi.ModalDialogSilentOption
import com.jetbrains.rdserver.ui.modalDialogs.DialogConverter
import com.jetbrains.rdserver.ui.notification.BackendNotificationsHost.Companion.showNotImplementedNotification

import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletableFuture.completedFuture

import javax.swing.JComponent

/**
 * The constructor is private, so the companion `instance` is the single registry used to look up
 * per-class modal actions.
 */
class HostDialogsRegistry private constructor() : ClassExtension<RdModalDialogAction<*>>("com.intellij.rdserver.modalDialogAction") {
  /**
   * Keyed by dialog control id. An entry means the model was already pushed to the client and is
   * waiting to be applied back.
   */
  private val beModalDialogs: MutableMap<String, BeDialog> = CollectionFactory.createSmallMemoryFootprintMap()

  fun show(
    peer: DialogWrapperPeer,
    dialogWrapper: DialogWrapper,
    session: ClientAppSession,
    projectId: RdProjectId?
  ): CompletableFuture<*>? {
    // With no content pane, nothing is shown, the wrapper is left alone and an already completed
    // future is returned.
    val content = peer.contentPane ?: return completedFuture<Any>(null)
    // The lifetime ends when the wrapper's disposable is disposed, as well as by the removal
    // handler below.
    val lifetime = dialogWrapper.disposable.defineNestedLifetime()
    val actionCallback = CompletableFuture<Any?>()
    // `dialog` is null when conversion fails; a content pane that is not a `JComponent` is passed
    // as null.
    val dialog = DialogConverter(session).tryGetDialogModel(peer, dialogWrapper, content as? JComponent, lifetime, projectId, actionCallback)
    if (peer.isModal && !session.isController) {
      val res = tryProcessModalDialog(dialogWrapper, session, projectId, lifetime, dialog)
      // `second` is false on failure, and only then is the wrapper disposed here.
      if (!res.second) {
        dialogWrapper.disposeIfNeeded()
      }
      return res.first
    }
    else {
      if (dialog == null) {
        dialogWrapper.disposeIfNeeded()
        showNotImplementedNotification(session, "Dialog can not be converted to model")
        return completedFuture<Any>(null)
      }

      getUIAutomationInteractionModel(session.protocol).activeDialogs.let { models ->
        models.add(dialog)
        // Watches for removal of this exact model; returning true ends the subscription.
        models.adviseUntil(lifetime) { e ->
          if (e is IViewableList.Event.Remove && e.oldValue == dialog) {
            // The lifetime is ended before the callback completes, which is what lets the pumping
            // loop exit.
            lifetime.terminate()
            actionCallback.complete(null)
            true
          }
          else false
        }
      }

      // Keep pumping the event queue until the client closes the dialog
      var i = 0L
      // Backoff: the first 100 passes only yield, then it sleeps i/100 ms, e.g. 1 ms at i=101 and
      // 10 ms at i=1000.
      while (true) {
        // Runs pending IDE events so other UI work keeps going while this thread waits on the
        // client.
        IdeEventQueue.getInstance().flushQueue()
        if (actionCallback.isDone) {
          break
        }
        if (i++ < 100) Thread.yield() else Thread.sleep(i / 100)
      }
      return actionCallback
    }
  }

  private fun tryProcessModalDialog(
    wrapper: DialogWrapper,
    session: ClientAppSession,
    projectId: RdProjectId?,
    lifetime: Lifetime = Lifetime.Eternal,
    dialog: BeDialog?,
  ): Pair<CompletableFuture<*>, Boolean> {
    val sessionForNotification = getProjectSession(session, projectId) ?: session
    // The helper's answer picks one of the four branches below.
    val canClickOk = BackendFeelLuckyUiHelper.getInstance(session).maySkipModalDialog(wrapper)
    var success = true
    when (canClickOk) {
      ModalDialogSilentOption.Accept -> {
        // Runs the action registered for the wrapper class, then clicks the default button. If the
        // dialog did not end with OK, it is closed with the cancel exit code.
        if (wrapper.isOKActionEnabled) {
          // Throws `RuntimeException` when no action is registered for the class.
          val action = getModalDialogConverter(wrapper.javaClass)
          LOG.debug("Trying to show a modal dialog to a remote client, pressing ok")
          action.execute(lifetime, session, wrapper)
          wrapper.clickDefaultButton()

          if (!wrapper.isOK) {
            wrapper.close(DialogWrapper.CANCEL_EXIT_CODE)
          }
        }
        else {
          success = false
          showNotImplementedNotification(sessionForNotification, "OK Action disabled in dialog, no silent apply")
        }
      }
      ModalDialogSilentOption.Cancel -> {
        LOG.debug("Trying to show a modal dialog to a remote client, pressing cancel")
        wrapper.doCancelAction()
      }
      ModalDialogSilentOption.Show -> {
        if (dialog == null) {
          success = false
          showNotImplementedNotification(sessionForNotification, "Dialog can not be converted to model")
        }
        else {
          if (dialog.controlId.value.isEmpty()) {
            success = false
            showNotImplementedNotification(sessionForNotification, "Dialog id is empty")
          }

          val beDialogId = dialog.controlId.value
          // On the first call for an id, the modal step is pushed and the model is published and
          // stored. On the next call, the stored model is applied to the new one and the entry is
          // removed.
          if (!beModalDialogs.containsKey(beDialogId)) {
            val modalStep = RdModalDialogStep(DialogComponentId(beDialogId))
            // `use` closes the accumulating session once the step is pushed.
            getEngine(session).openAccumulatingSession(true, "tryShowModal", ChangeReason.UNKNOWN, null).use {
              it.session.changeScope.pushFeature(modalStep)
            }

            getUIAutomationInteractionModel(session.protocol).modalCWMDialogs.add(dialog)
            beModalDialogs[beDialogId] = dialog
          }
          else {
            with(DialogConverter) { dialog.applyModel(beModalDialogs[beDialogId]!!) }

            beModalDialogs.remove(beDialogId)
          }
        }
      }
      ModalDialogSilentOption.SilentForbidden -> {
        success = false
        showNotImplementedNotification(sessionForNotification, "Modal dialog is forbidden to execute")
      }
    }

    // The future is always already completed; only the flag varies.
    return completedFuture<Any>(null) to success
  }

  companion object {
    val instance: HostDialogsRegistry = HostDialogsRegistry()

    @Suppress("UNCHECKED_CAST")
    fun <T : DialogWrapper> getModalDialogConverter(clazz: Class<T>): RdModalDialogAction<T> {
      return instance.forClass(clazz) as? RdModalDialogAction<T> ?: throw RuntimeException("Cannot find action for class $clazz")
    }

    val LOG: Logger = logger<HostDialogsRegistry>()
  }
}
