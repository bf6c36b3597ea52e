/*
 * Converts a Swing ToolbarComboButton into a BeToolbarComboButton model by copying its text and
 * left and right icons, then keeps them in step through a property change listener. Each doAction
 * request from the model runs the button's action listeners inside the screen bounds sent with it,
 * for as long as the lifetime lasts.
 */
package com.jetbrains.rdserver.ui.converters

import com.intellij.openapi.wm.impl.ToolbarComboButton
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeToolbarComboButton
import com.jetbrains.rd.platform.codeWithMe.toolWindow.fromModel
import com.jetbrains.rd.ui.icons.toModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.ui.BackendClientComponentHost
import java.awt.event.ActionEvent
import javax.swing.Icon

class ToolbarComboButtonConverter : RdConverter<ToolbarComboButton> {

  override fun convert(component: ToolbarComboButton, trackOptions: TrackOptions, lifetime: Lifetime): BeControl = BeToolbarComboButton().apply {
    text.set(component.text)
    // Icons for which toModel returns null are dropped, so a model list can be shorter than the
    // component's list.
    leftIcons.addAll(component.leftIcons.mapNotNull { toModel(it) })
    rightIcons.addAll(component.rightIcons.mapNotNull { toModel(it) })

    doAction.advise(lifetime) { bounds ->
      with (BackendClientComponentHost.getInstance()) {
        withScreenBounds(component, bounds.fromModel()) {
          // The event has id 0, no command string and no modifiers, so listeners get only the
          // source component and a timestamp.
          val ae = ActionEvent(component, 0, null, System.currentTimeMillis(), 0)
          component.model.actionListeners.forEach {
            it.actionPerformed(ae)
          }
        }
      }
    }

    // Only text and the two icon properties are mirrored, and each icon change replaces the whole
    // model list; other property names are ignored.
    component.addPropertyChangeListener {
      when(it.propertyName) {
        "text" -> text.set(it.newValue as String)
        "leftIcons" -> { leftIcons.apply {clear(); addAll((it.newValue as List<Icon>).mapNotNull { icon -> toModel(icon) }) }  }
        "rightIcons" -> { rightIcons.apply {clear(); addAll((it.newValue as List<Icon>).mapNotNull { icon -> toModel(icon) }) }  }
      }
    }
  }
}
