/*
 * Mirrors a JRadioButton as a model radio button and keeps the selected state in step in both
 * directions. The label is copied once as rich text, and default properties are set and tracked.
 * Selection is pushed from model to component and from component to model only when the matching
 * track option is on, with listeners tied to the given lifetime.
 */
package com.jetbrains.rdserver.ui.converters

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeRadioButton
import com.jetbrains.ide.model.uiautomation.BeRichText
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.adviseNotNull
import com.jetbrains.rdserver.toRichText
import com.jetbrains.rdserver.ui.converters.utils.ComponentConverterUtil
import com.jetbrains.rdserver.ui.converters.utils.ComponentPropertiesTrackerUtil
import java.awt.event.ItemEvent
import java.awt.event.ItemListener
import javax.swing.JRadioButton

internal class JRadioButtonConverter : RdConverter<JRadioButton> {

  override fun convert(component: JRadioButton, trackOptions: TrackOptions, lifetime: Lifetime): BeControl {
    val text = BeRichText(false)
    text.text.set(component.text.toRichText())
    val checkbox = BeRadioButton(text)

    with(ComponentConverterUtil) { checkbox.initDefaultProperties(component) }

    checkbox.property.set(component.isSelected)

    ///model -> component
    if (trackOptions.modelChangeTrack) {
      checkbox.property.adviseNotNull(lifetime) { newValue ->
        trackOptions.beforeModelChange?.invoke()
        // A provider may redirect the change to another component. If it is missing, or yields
        // something that is not a JRadioButton, the converted button is changed.
        val button = trackOptions.modelChangeComponentProvider?.invoke() as? JRadioButton;
        val componentToChange = button ?: component;
        // Selection goes through doClick, so Swing listeners and any button group react as to a
        // user click. Clicking only when the state differs keeps an already matching button from
        // being clicked again.
        if (componentToChange.isSelected != newValue) {
          componentToChange.doClick()
        }
        trackOptions.afterModelChange?.invoke()
      }
    }

    with(ComponentPropertiesTrackerUtil) { component.trackComponentDefaultProperties(trackOptions, checkbox, lifetime) }

    // component -> model
    if (trackOptions.componentChangeTrack) {
      val itemListener = ItemListener {
        ComponentPropertiesTrackerUtil.withComponentChange(trackOptions) {
          checkbox.property.set(it.stateChange == ItemEvent.SELECTED)
        }
      }
      // The listener is added only if the lifetime is still alive and is removed when it ends.
      lifetime.bracketIfAlive({ component.addItemListener(itemListener) }, { component.removeItemListener(itemListener) })
    }

    return checkbox
  }
}
