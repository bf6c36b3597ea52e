/*
 * Adapts an action-based list popup to the remote popup model. Each line whose item carries an
 * action that the converter accepts becomes an action line, or a preview line when the action
 * supports previews; any other item falls back to the base provider. Step content records the
 * place and the step title, and getContent expects that content to come from getStepContent in
 * this class. Previews are not built up front: setPreview attaches a handler to preview lines that
 * computes the preview when it is requested.
 */
package com.jetbrains.rdserver.ui.popup.settings

import com.intellij.codeInsight.AnActionWithPreview
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.application.readAction
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.rd.util.setSuspend
import com.intellij.openapi.ui.popup.ListPopup
import com.intellij.openapi.ui.popup.PopupStep
import com.intellij.ui.popup.ActionPopupStep
import com.intellij.ui.popup.PopupFactoryImpl
import com.intellij.ui.popup.WizardPopup
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.ide.model.ActionPopupContent
import com.jetbrains.rd.ide.model.ActionStepPopupContent
import com.jetbrains.rd.ide.model.BeActionPopupLine
import com.jetbrains.rd.ide.model.BeActionWithPreviewPopupLine
import com.jetbrains.rd.ide.model.BeListPopupLine
import com.jetbrains.rd.ide.model.BePopupContent
import com.jetbrains.rd.ide.model.StepPopupContent
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.ide.model.popups.RdIntentionPreviewInfoStringFileType
import com.jetbrains.rdserver.actions.BackendActionConverter
import com.jetbrains.rdserver.ui.intentions.toRd

internal class BeActionPopupContentProvider(
  session: ClientAppSession,
  initialPopup: ListPopup,
  childPopupBehavior: BeChildPopupBehavior,
  private val place: String,
) : BeWizardPopupContentProvider(session, initialPopup, childPopupBehavior) {
  /**
   * One converter per session; the options strip mnemonics from the converted action text.
   */
  private val actionConverter = BackendActionConverter(session)
  private val options = BackendActionConverter.Options(removeMnemonics = true)

  /**
   * Creates a popup line from an action item.
   * If the underlying action is convertible, a specialized [BeActionPopupLine]
   * (or [BeActionWithPreviewPopupLine] for actions with preview) is returned,
   * otherwise a default popup line is created.
   */
  override fun getLine(hasSubstep: Boolean, columnElements: List<BeControl>, data: Any?): BeListPopupLine {
    (data as? PopupFactoryImpl.ActionItem)?.action
      ?.let { actionConverter.createModel(it, options) }
      ?.let {
        // data is known to be an ActionItem here, because this block is only reached when the as?
        // cast succeeded; the return inside the lambda exits getLine itself.
        return if ((data as PopupFactoryImpl.ActionItem).action is AnActionWithPreview) BeActionWithPreviewPopupLine(it, hasSubstep, columnElements)
        else BeActionPopupLine(it, hasSubstep, columnElements)
      }
    // Reached when data is not an ActionItem, has no action, or createModel returns null.
    return super.getLine(hasSubstep, columnElements, data)
  }

  /**
   * Wraps the step content into an [ActionPopupContent].
   */
  override fun getContent(lifetime: Lifetime, step: StepPopupContent): BePopupContent {
    // Throws ClassCastException if the step content was not produced by getStepContent of this
    // class.
    return ActionPopupContent(step as ActionStepPopupContent)
  }

  /**
   * Creates the step content from the place and the step title.
   */
  override fun getStepContent(step: PopupStep<Any>): StepPopupContent {
    // A null title is replaced by an empty string.
    return ActionStepPopupContent(place, step.title.orEmpty())
  }

  // Computes the intention preview of an action with preview on request, under a read action.
  override fun setPreview(currentPopup: WizardPopup, popupLine: BeListPopupLine, data: Any) {
    val step = currentPopup.step
    // Each guard returns without setting a handler. All four must hold: the item's action supports
    // previews, getLine made a preview line for it, and the step is an ActionPopupStep, which is
    // needed to build the action event.
    if (data !is PopupFactoryImpl.ActionItem) return
    if (data.action !is AnActionWithPreview) return
    if (popupLine !is BeActionWithPreviewPopupLine) return
    if (step !is ActionPopupStep) return
    popupLine.previewItem.setSuspend { _, _ ->
      readAction {
        // The event is built from the item in the step's context, only to read the PSI file from
        // its data.
        val actionEvent = step.createAnActionEvent(data, null)
        val psiFile = actionEvent.getData(CommonDataKeys.PSI_FILE)
        // Without a file, the result carries no file type name and no preview.
        if (psiFile == null) {
          RdIntentionPreviewInfoStringFileType("", null)
        }
        else {
          // The preview part is null when the action's preview is null.
          RdIntentionPreviewInfoStringFileType(psiFile.fileType.name,
                                               (data.action as? AnActionWithPreview)?.preview?.toRd())
        }
      }
    }
  }
}
