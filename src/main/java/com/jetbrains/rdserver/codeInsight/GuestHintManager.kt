/*
 * Bridges IntelliJ hint requests for one client session to that session's remote UI model. Editor,
 * gutter and plain hints become protocol hint models built by BeHintBuilder, each with a lifetime
 * nested in the service lifetime. They are sent to the session's hint collection when it exists,
 * and hide signals pass between the local LightweightHint and the remote model. Question hints
 * take a separate path: they are published as a PopupActionModel on the project session's action
 * popup property and tracked in three fields. Setting that property to null dismisses the popup,
 * and hideHints, performCurrentQuestionAction and the executed-action handler all use it that way.
 */
package com.jetbrains.rdserver.codeInsight

import com.intellij.codeInsight.hint.ClientHintManager
import com.intellij.codeInsight.hint.HintManager
import com.intellij.codeInsight.hint.HintManagerImpl
import com.intellij.codeInsight.hint.HintUtil
import com.intellij.codeInsight.hint.QuestionAction
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.WriteIntentReadAction
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.createLifetime
import com.intellij.ui.HintHint
import com.intellij.ui.HintListener
import com.intellij.ui.LightweightHint
import com.intellij.ui.awt.RelativePoint
import com.jetbrains.ide.model.uiautomation.ControlVisibility
import com.jetbrains.ide.model.uiautomation.getUIAutomationInteractionModel
import com.jetbrains.ide.model.uicontext.ContextKey
import com.jetbrains.rd.ide.model.BeHintDisplayFlags
import com.jetbrains.rd.ide.model.BePopupPositionContext
import com.jetbrains.rd.ide.model.BePopupPositionEditorContext
import com.jetbrains.rd.ide.model.BePopupPositionEditorGutterContext
import com.jetbrains.rd.ide.model.HideHintsOptions
import com.jetbrains.rd.ide.model.PopupActionAnchoring
import com.jetbrains.rd.ide.model.PopupActionModel
import com.jetbrains.rd.ide.model.RichAttributedStringModel
import com.jetbrains.rd.ide.model.RichAttributedTextModel
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.ui.bedsl.util.BeUtil
import com.jetbrains.rd.ui.icons.toModel
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.adviseOnce
import com.jetbrains.rd.util.reactive.fire
import com.jetbrains.rdserver.codeInsight.hint.BeHintBuilder
import com.jetbrains.rdserver.core.getProtocol
import com.jetbrains.rdserver.core.getProtocolModel
import com.jetbrains.rdserver.editors.BackendEditorHost
import com.jetbrains.rdserver.ui.BackendUiContextHost
import com.jetbrains.rdserver.ui.BeBackendContextProvider

import java.awt.Point
import java.util.EventObject

import javax.swing.JComponent

class GuestHintManager(private val session: ClientAppSession) : LifetimedService(), ClientHintManager, Disposable {
  /**
   * The pending question action and its hint. canShowQuestionAction and
   * performCurrentQuestionAction read them, and a null popup value or project close resets them.
   */
  private var currentQuestionAction: QuestionAction? = null
  private var currentQuestionHint: LightweightHint? = null
  /**
   * The property that last received a question popup. Setting it to null dismisses that popup and
   * triggers the reset handler registered in showQuestionHint.
   */
  private var currentPopupActionProperty: IProperty<PopupActionModel?>? = null

  /**
   * Yields null while the session has no hint collection, so every caller then skips sending or
   * inspecting hints.
   */
  private fun getBeHintCollection() =
      session.getProtocol().getUIAutomationInteractionModel().hintCollection.valueOrNull

  override fun showGutterHint(hint: LightweightHint,
                              editor: Editor,
                              hintInfo: HintHint,
                              lineNumber: Int,
                              horizontalOffset: Int,
                              flags: Int,
                              timeout: Int,
                              reviveOnEditorChange: Boolean,
                              onHintHidden: Runnable?) {
    // Editors with no text control id for this session get no hint, and onHintHidden is not run
    // either.
    val editorId = BackendEditorHost.textControlIdForSession(editor, session) ?: return
    // Anchors the hint to a gutter line and a horizontal offset in that editor, with the preferred
    // side converted to the protocol position.
    val context = BePopupPositionEditorGutterContext(lineNumber,
                                                     horizontalOffset,
                                                     editorId,
                                                     BeUtil.toBePosition(hintInfo.preferredPosition))
    showHintWithContext(hint, editor, hintInfo, context, flags, timeout, onHintHidden)
  }

  override fun showEditorHint(hint: LightweightHint,
                              editor: Editor,
                              hintInfo: HintHint,
                              p: Point,
                              @HintManager.HideFlags flags: Int,
                              timeout: Int,
                              reviveOnEditorChange: Boolean,
                              onHintHidden: Runnable?) {
    val editorId = BackendEditorHost.textControlIdForSession(editor, session) ?: return
    val context = BePopupPositionEditorContext(editorId, BeUtil.toBePosition(hintInfo.preferredPosition))
    showHintWithContext(hint, editor, hintInfo, context, flags, timeout, onHintHidden)
  }

  private fun showHintWithContext(hint: LightweightHint,
                                  editor: Editor,
                                  hintInfo: HintHint,
                                  context: BePopupPositionContext,
                                  @HintManager.HideFlags flags: Int,
                                  timeout: Int,
                                  onHintHidden: Runnable?) {
    // Each hint gets its own child lifetime, so ending it on hide frees just this hint, and
    // disposing the service ends all of them.
    val hintLifetime = serviceLifetime.createNested()

    val beHint = BeHintBuilder.new(session, hint.component, hintLifetime)
        .setFlags(flags)
        .setTimeout(timeout)
        .setContext(context)
        .build()

    // Forwards a local hide to the remote model, and the listener removes itself so it acts only
    // once.
    hint.addHintListener(object : HintListener {
      override fun hintHidden(event: EventObject) {
        hint.removeHintListener(this)
        beHint.onHidden.fire()
      }
    })
    // Reacts to the first hide from either side. It closes the local hint, runs the caller's
    // callback and ends the hint lifetime, and adviseOnce keeps the callback from repeating when
    // hint.hide() calls back into the listener above.
    beHint.onHidden.adviseOnce(serviceLifetime) {
      hint.hide()
      onHintHidden?.run()
      hintLifetime.terminate()
    }
    getBeHintCollection()?.let {
      BeHintBuilder.sendHint(beHint, it)
    }
    // Local listeners are told the hint was shown even when no collection was available to send it
    // to.
    HintManagerImpl.getPublisher().hintShown(editor, hint, flags, hintInfo)
  }

  // Standard hint
  override fun showHint(component: JComponent,
                        point: RelativePoint,
                        @HintManager.HideFlags flags: Int,
                        timeout: Int,
                        onHintHidden: Runnable?) {
    // Only an explicitly set preferred size is forwarded, so the client can size the hint itself
    // otherwise.
    val desiredSize = if (component.isPreferredSizeSet) component.preferredSize else null
    val context = BeBackendContextProvider.getPointContext(session, point, desiredSize)

    val hintLifetime = serviceLifetime.createNested()

    val beHintBuilder = BeHintBuilder.new(session, component, hintLifetime)
        .setFlags(flags)
        .setTimeout(timeout)

    // With no resolvable context for the point, the hint is sent without a position context.
    if (context != null) {
      beHintBuilder.setContext(context)
    }

    val beHint = beHintBuilder.build()

    // No LightweightHint exists here, so hiding only runs the callback and ends the lifetime.
    beHint.onHidden.adviseOnce(serviceLifetime) {
      onHintHidden?.run()
      hintLifetime.terminate()
    }
    getBeHintCollection()?.let {
      BeHintBuilder.sendHint(beHint, it)
    }
  }

  override fun canShowQuestionAction(action: QuestionAction?): Boolean {
    // A new action may replace the current one when its priority is equal or higher.
    return currentQuestionAction == null ||
      HintManagerImpl.getPriority(currentQuestionAction) <= HintManagerImpl.getPriority(action)
  }

  override fun showQuestionHint(editor: Editor,
                                p: Point,
                                offset1: Int,
                                offset2: Int,
                                attributesOverride: TextAttributes?,
                                hint: LightweightHint,
                                flags: Int,
                                action: QuestionAction,
                                constraint: Short) {
    // These early returns happen before any field changes, so an earlier question hint stays in
    // place.
    val textControlId = BackendEditorHost.textControlIdForSession(editor, session) ?: return
    val text = HintUtil.getHintLabel(hint.component) ?: return
    val icon = HintUtil.getHintIcon(hint.component)
    val anchoring = PopupActionAnchoring.Above

    // The label text becomes a single run with null attributes, and the UI context is read from
    // the focus, text control and document keys.
    val popupActionModel = PopupActionModel(offset1,
                                            offset2,
                                            offset1,
                                            anchoring,
                                            false,
                                            RichAttributedTextModel(listOf(RichAttributedStringModel(null, text))),
                                            icon?.toModel(),
                                            BackendUiContextHost.getInstance(session).get(ContextKey.Focus,
                                                                                          ContextKey.TextControl,
                                                                                          ContextKey.Document),
                                            textControlId)

    // Returns after the model is built but before the state is stored, so nothing is published
    // without a project and current session.
    val project = editor.project ?: return

    val projectSession = ClientSessionsUtil.getCurrentSession(project) ?: return

    val solution = projectSession.getProtocolModel()

    val popupSession = solution.actionPopupSession

    currentQuestionAction = (action)
    currentQuestionHint = (hint)
    currentPopupActionProperty = popupSession.popupAction

    // Ends when this manager is disposed. The one-shot subscriptions below go away earlier, once
    // they fire.
    val lifetime = this.createLifetime()

    // When the client runs the action, it executes under a write-intent read action. Clearing the
    // property afterwards triggers the reset handler below.
    popupActionModel.actionExecuted.adviseOnce(lifetime) {
      WriteIntentReadAction.run {
        action.execute()
      }
      popupSession.popupAction.set(null)
    }
    // Subscribed to actionExecuted before publishing, so an execution that comes right away is not
    // missed.
    popupSession.popupAction.set(popupActionModel)

    // Registered after the set above, so the first later change is handled. A change to another
    // non-null model uses up this one-shot handler without resetting anything.
    popupSession.popupAction.change.adviseOnce(lifetime) {
      if (it == null) {
        hint.hide(false)
        currentQuestionAction = null
        currentPopupActionProperty = null
      }
    }
  }

  override fun isEscapeHandlerEnabled(): Boolean {
    // True if any hint carries the escape or any-key hide flag. A missing or empty collection
    // gives false.
    for ((_, hint) in getBeHintCollection()?.hints ?: mapOf()) {
      val displayFlags = hint.settings.displayFlags
      if (displayFlags.contains(BeHintDisplayFlags.HideByEscape) ||
        displayFlags.contains(BeHintDisplayFlags.HideByAnyKey)) {
        return true
      }
    }
    return false
  }

  override fun hideHints(mask: Int, onlyOne: Boolean, editorChanged: Boolean): Boolean {
    // The mask is converted to protocol flags and sent with onlyOne, and the client does the
    // hiding.
    getBeHintCollection()?.hideHints?.fire(HideHintsOptions(BeHintBuilder.convertFlagsToBe(mask), onlyOne))
    // these hide flags also dismiss the pending question popup
    if (mask and 0x2ca != 0) {
      currentPopupActionProperty?.set(null)
    }
    // Reports false whether or not any hint was hidden.
    return false
  }

  /**
   * Keeps no state, so the request has no effect.
   */
  override fun setRequestFocusForNextHint(requestFocus: Boolean) {

  }

  /**
   * Returns true whenever an action is pending, even if execute() fails. Only success hides the
   * hint and clears the popup, which then resets the fields through the change handler.
   */
  override fun performCurrentQuestionAction(): Boolean {
    if (currentQuestionAction != null) {
      if (currentQuestionAction!!.execute()) {
        currentQuestionHint?.hide()
        currentPopupActionProperty?.set(null)
      }
      return true
    } else {
      // With no pending action, the stale hint reference is dropped too.
      currentQuestionHint = null
      currentQuestionAction = null
    }
    return false
  }

  override fun hasShownHintsThatWillHideByOtherHint(willShowTooltip: Boolean): Boolean {
    for ((_, hint) in getBeHintCollection()?.hints ?: mapOf()) {
      // Counts only hints that the client reports as visible and that are flagged to hide for
      // another hint.
      if (hint.content.visible.valueOrNull == ControlVisibility.Visible &&
        hint.settings.displayFlags.contains(BeHintDisplayFlags.HideByOtherHint)) {
        return true
      }
    }
    return false
  }

  override fun hideAllHints() {
    getBeHintCollection()?.hideAllHints?.fire()
    // After the remote hide signal, the hint entries are removed from the collection map as well.
    cleanup()
  }

  override fun onProjectClosed(project: Project) {
    // The project argument is not checked, and the popup property reference is left untouched.
    currentQuestionAction = (null)
    currentQuestionHint = null
  }

  fun cleanup() {
    getBeHintCollection()?.hints?.clear()
  }

  /**
   * Always the origin, because the client decides the real placement.
   */
  override fun getHintPosition(hint: LightweightHint, editor: Editor, constraint: Short) = Point(0, 0)
}
