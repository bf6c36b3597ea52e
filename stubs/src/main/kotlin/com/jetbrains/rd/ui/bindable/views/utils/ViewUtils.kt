// Stand-in for the protocol library's UI binding: a host view following the common state of its control model, and font styles.
package com.jetbrains.rd.ui.bindable.views.utils

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeFontStyle
import com.jetbrains.ide.model.uiautomation.ControlVisibility
import com.jetbrains.rd.platform.colors.toColor
import com.jetbrains.rd.ui.bedsl.extensions.bindFocusBothWays
import com.jetbrains.rd.util.lifetime.Lifetime
import java.awt.Dimension
import java.awt.Font
import javax.swing.JComponent

/** The component takes the model's enabled state, visibility, tooltip, background and sizes, and shares its focus. */
fun BeControl.bindDefaultProperties(lifetime: Lifetime, component: JComponent) {
  enabled.advise(lifetime) { component.isEnabled = it }
  visible.advise(lifetime) { component.isVisible = it == ControlVisibility.Visible }
  tooltip.advise(lifetime) { component.toolTipText = it }
  background.advise(lifetime) { component.background = it.toColor() }
  preferredSize.advise(lifetime) { component.preferredSize = Dimension(it.width, it.height) }
  minSize.advise(lifetime) { component.minimumSize = Dimension(it.width, it.height) }
  maxSize.advise(lifetime) { component.maximumSize = Dimension(it.width, it.height) }
  bindFocusBothWays(lifetime, component)
}

/** Monospaced fonts are monospace whatever their weight; otherwise bold wins over italic. */
fun Font.toBeFontStyle(): BeFontStyle = when {
  family == Font.MONOSPACED || name == Font.MONOSPACED -> BeFontStyle.MONOSPACE
  isBold -> BeFontStyle.BOLD
  isItalic -> BeFontStyle.ITALIC
  else -> BeFontStyle.PLAIN
}
