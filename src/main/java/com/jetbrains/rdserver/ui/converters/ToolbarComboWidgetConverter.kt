/*
 * Converts a ToolbarComboWidget into a BeToolbarComboWidget by copying its text, icons,
 * expandability and press listener count, then mirrors later changes to those properties. A
 * doAction request from the model expands the widget within the screen bounds sent with it. A
 * doListener request fires the widget's press listeners directly, with no bounds set. Both
 * subscriptions end with the lifetime.
 */
package com.jetbrains.rdserver.ui.converters

import com.intellij.openapi.wm.impl.ToolbarComboWidget
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeToolbarComboWidget
import com.jetbrains.rd.platform.codeWithMe.toolWindow.fromModel
import com.jetbrains.rd.ui.icons.toModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.ui.BackendClientComponentHost
import java.awt.event.ActionEvent
import java.awt.event.MouseEvent
import javax.swing.Icon

class ToolbarComboWidgetConverter : RdConverter<ToolbarComboWidget> {

  override fun convert(component: ToolbarComboWidget, trackOptions: TrackOptions, lifetime: Lifetime): BeControl {
    // The border is cleared on the live component itself, so this change stays after conversion.
    component.border = null
    return BeToolbarComboWidget().apply {
      // The cast requires the text to be a non-null String, and it throws otherwise.
      text.set(component.text as String)
      leftIcons.addAll(component.leftIcons.mapNotNull { toModel(it) })
      rightIcons.addAll(component.rightIcons.mapNotNull { toModel(it) })
      isExpandable.set(component.isExpandable)
      // Only the count of press listeners reaches the model; the listeners themselves stay here
      // and are run through doListener.
      listenersCount.set(component.pressListeners.size)

      doAction.advise(lifetime) { bounds ->
        with (BackendClientComponentHost.getInstance()) {
          withScreenBounds(component, bounds.fromModel()) {
            val ids = intArrayOf(
              MouseEvent.MOUSE_ENTERED,
              MouseEvent.MOUSE_PRESSED,
              MouseEvent.MOUSE_RELEASED,
              MouseEvent.MOUSE_CLICKED)
            // expansion is triggered with a synthetic mouse event of the first id
            val we = MouseEvent(component, ids.first(), System.currentTimeMillis(), 0, 0, 0, 1, false, 1)
            // doExpand receives a MOUSE_ENTERED event at point (0,0) with click count 1 and no
            // modifiers.
            component.doExpand(we)
          }
        }
      }

      doListener.advise(lifetime) {
        // The event has id 0 and no command, so it is the same kind of event the button converter
        // sends.
        val ae = ActionEvent(component, 0, null, System.currentTimeMillis(), 0)
        component.pressListeners.forEach {
          it.actionPerformed(ae)
        }
      }

      // Besides text and icons, changes to isExpandable and pressListenersCount are mirrored, and
      // the count arrives as an Int.
      component.addPropertyChangeListener {
        when(it.propertyName) {
          "text" -> text.set(it.newValue as String)
          "leftIcons" -> { leftIcons.apply {clear(); addAll((it.newValue as List<Icon>).mapNotNull { icon -> toModel(icon) }) }  }
          "rightIcons" -> { rightIcons.apply {clear(); addAll((it.newValue as List<Icon>).mapNotNull { icon -> toModel(icon) }) }  }
          "isExpandable" -> isExpandable.set(it.newValue as Boolean)
          "pressListenersCount" -> listenersCount.set(it.newValue as Int)
        }
      }
    }
  }
}
