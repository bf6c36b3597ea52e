/*
 * Mirrors a component's HelpTooltip into a BeBackendIdeAction's customTooltip. It does this once
 * immediately and again on each change of the "JComponent.helpTooltip" property, for as long as
 * the lifetime lasts.
 */
@file:JvmName("ActionButtonConverterKt")

package com.jetbrains.rdserver.ui.converters

import com.intellij.ide.HelpTooltip
import com.jetbrains.ide.model.uiautomation.BeBackendIdeAction
import com.jetbrains.rd.ui.bedsl.dsl.toModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.ui.converters.utils.ComponentPropertiesTrackerUtil

import javax.swing.JComponent

internal fun trackComponentHelpTooltip(component: JComponent, trackOptions: TrackOptions, beControl: BeBackendIdeAction, lifetime: Lifetime) {
  // The listener sees every tracked property change, so it filters on the help-tooltip property
  // name before re-reading the tooltip.
  ComponentPropertiesTrackerUtil.trackComponentProperties(component, trackOptions, lifetime) { e ->
    if (e.propertyName == "JComponent.helpTooltip") {
      val helpTooltip = HelpTooltip.getTooltipFor(component)
      beControl.customTooltip.set(helpTooltip?.toModel(lifetime))
    }
  }
  // The listener reports only later changes, so the tooltip present now is copied here. A null
  // tooltip clears customTooltip.
  val helpTooltip = HelpTooltip.getTooltipFor(component)
  beControl.customTooltip.set(helpTooltip?.toModel(lifetime))
}
