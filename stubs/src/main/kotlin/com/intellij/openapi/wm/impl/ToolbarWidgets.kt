// Stand-in for the IDE platform: the main toolbar's combo buttons, split buttons and combo widgets (text between icons); changes fire property events named after the property.
package com.intellij.openapi.wm.impl

import java.awt.event.ActionListener
import java.awt.event.InputEvent
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.Icon
import javax.swing.JComponent
import kotlin.properties.Delegates

/** The listeners run when a combo button is pressed. */
open class ToolbarComboButtonModel {
  val actionListeners: MutableList<ActionListener> = CopyOnWriteArrayList()
}

/** A split button's model: also the listeners run when its arrow part is pressed. */
class ToolbarSplitButtonModel : ToolbarComboButtonModel() {
  val expandListeners: MutableList<ActionListener> = CopyOnWriteArrayList()
}

/** Text between icons, as the toolbar widgets show it. */
abstract class ToolbarTextWidget : JComponent() {
  var text: String? by Delegates.observable(null) { _, old, new -> firePropertyChange("text", old, new) }
  var leftIcons: List<Icon> by Delegates.observable(emptyList()) { _, old, new -> firePropertyChange("leftIcons", old, new) }
  var rightIcons: List<Icon> by Delegates.observable(emptyList()) { _, old, new -> firePropertyChange("rightIcons", old, new) }
}

open class ToolbarComboButton(open val model: ToolbarComboButtonModel) : ToolbarTextWidget()

class ToolbarSplitButton(override val model: ToolbarSplitButtonModel) : ToolbarComboButton(model)

abstract class ToolbarComboWidget : ToolbarTextWidget() {
  val pressListeners: MutableList<ActionListener> = CopyOnWriteArrayList()

  var isExpandable: Boolean by Delegates.observable(false) { _, old, new -> firePropertyChange("isExpandable", old, new) }

  /** Opens the widget's popup. */
  abstract fun doExpand(e: InputEvent?)
}
