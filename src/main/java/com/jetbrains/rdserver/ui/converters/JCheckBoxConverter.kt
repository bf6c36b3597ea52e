/*
 * Mirrors a Swing check box as a client checkbox with rich text. Text, foreground and mnemonic
 * index are copied at creation and again whenever "text" changes. Selection flows to the client
 * through an item listener and back through the model property, each only when its tracking flag
 * is set.
 */
package com.jetbrains.rdserver.ui.converters

import com.jetbrains.ide.model.uiautomation.BeCheckbox
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeRichText
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.adviseNotNull
import com.jetbrains.rdserver.ui.converters.utils.ComponentConverterUtil
import com.jetbrains.rdserver.ui.converters.utils.ComponentPropertiesTrackerUtil

import java.awt.event.ItemListener
import javax.swing.JCheckBox

class JCheckBoxConverter : RdConverter<JCheckBox> {
  override fun convert(component: JCheckBox, trackOptions: TrackOptions, lifetime: Lifetime): BeControl {
    val text = BeRichText(false)
    ComponentConverterUtil.setTextFrom(text,
                                       component.text,
                                       component.foreground,
                                       component.displayedMnemonicIndex)

    val checkboxModel = BeCheckbox(text)

    with(ComponentConverterUtil) { checkboxModel.initDefaultProperties(component) }

    // The model gets the current state before any listener is attached, so both sides start equal.
    checkboxModel.property.set(component.isSelected)

    with(ComponentPropertiesTrackerUtil) { component.trackComponentDefaultProperties(trackOptions, checkboxModel, lifetime) }
    ComponentPropertiesTrackerUtil.trackComponentNamedProperty(component, "text", trackOptions, lifetime) {
      ComponentConverterUtil.setTextFrom(text,
                                         component.text,
                                         component.foreground,
                                         component.displayedMnemonicIndex)
    }

    if (trackOptions.componentChangeTrack) {
      // This listener is removed when the lifetime ends.
      val itemListener = ItemListener {
        ComponentPropertiesTrackerUtil.withComponentChange(trackOptions) {
          checkboxModel.property.set(component.isSelected)
        }
      }
      // If the lifetime has already ended, the listener is never added.
      lifetime.bracketIfAlive({ component.addItemListener(itemListener) }, { component.removeItemListener(itemListener) })
    }

    if (trackOptions.modelChangeTrack) {
      checkboxModel.property.adviseNotNull(lifetime) { newValue ->
        trackOptions.beforeModelChange?.invoke()
        val componentToChange = trackOptions.modelChangeComponentProvider?.invoke() as? JCheckBox ?: component
        // doClick toggles the box, so it runs only on a real difference; a value equal to the
        // current state, such as one echoed back after the item listener updated the model, causes
        // no click.
        if (componentToChange.isSelected != newValue) {
          componentToChange.doClick()
        }
        trackOptions.afterModelChange?.invoke()
      }
    }
    return checkboxModel
  }
}
