// Stand-in for the IDE platform: the preferred width and height of a component as properties.
package com.intellij.ui.util

import java.awt.Dimension
import javax.swing.JComponent

var JComponent.preferredWidth: Int
  get() = preferredSize.width
  set(value) { preferredSize = Dimension(value, preferredSize.height) }

var JComponent.preferredHeight: Int
  get() = preferredSize.height
  set(value) { preferredSize = Dimension(preferredSize.width, value) }
