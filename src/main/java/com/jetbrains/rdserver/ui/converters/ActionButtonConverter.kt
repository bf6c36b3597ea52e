/*
 * Turns an ActionButton into a BeBackendIdeAction model. For any subclass of ActionButton, it also
 * keeps the model's custom tooltip in step with the button's help tooltip.
 */
package com.jetbrains.rdserver.ui.converters

import com.intellij.openapi.actionSystem.impl.ActionButton
import com.intellij.openapi.actionSystem.impl.ActionButtonWithText
import com.jetbrains.ide.model.uiautomation.BeBackendIdeAction
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.actions.toBeModel
import com.jetbrains.rd.ui.RdUiBundle
import com.jetbrains.rd.ui.bedsl.dsl.beInit
import com.jetbrains.rd.ui.bedsl.dsl.label
import com.jetbrains.rd.util.lifetime.Lifetime

import javax.swing.JComponent

class ActionButtonConverter : RdConverter<ActionButton> {
  override fun convert(component: ActionButton, trackOptions: TrackOptions, lifetime: Lifetime): BeControl {
    // When the action has no model, a label with a localized message is returned instead, and
    // nothing is tracked.
    val actionModel = component.action.toBeModel(lifetime, trackOptions.session) ?: return label(RdUiBundle.message(
      "becontrols.beaction.can.not.be.created"))

    // The second argument is true only for ActionButtonWithText, so text is shown only for those
    // buttons.
    val beButton = BeBackendIdeAction(actionModel, component is ActionButtonWithText).apply { beInit() }

    // This is an exact class comparison, so every subclass counts as custom. For example, an
    // ActionButtonWithText gets tooltip tracking, but a plain ActionButton does not.
    val isCustomButton = component.javaClass != ActionButton::class.java
    if (isCustomButton) {
      // Subclasses of ActionButton may provide their own help tooltip, keep it in sync with the model
      val customButton = beButton.also {
        trackComponentHelpTooltip(component as JComponent, trackOptions, beButton, lifetime)
      }
      return customButton
    }

    return beButton
  }
}
