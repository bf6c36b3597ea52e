// Stand-in for the protocol library's UI integration: a Swing component that shows a control model follows its common state.
package com.jetbrains.rd.ui.bindable.views.utils

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.ControlVisibility
import com.jetbrains.rd.util.lifetime.Lifetime
import javax.swing.JComponent

/** The component takes the control's enabled state, tooltip and visibility, now and as they change. */
fun BeControl.bindDefaultProperties(lifetime: Lifetime, component: JComponent) {
  enabled.advise(lifetime) { component.isEnabled = it }
  tooltip.advise(lifetime) { component.toolTipText = it }
  visible.advise(lifetime) { component.isVisible = it == ControlVisibility.Visible }
}
