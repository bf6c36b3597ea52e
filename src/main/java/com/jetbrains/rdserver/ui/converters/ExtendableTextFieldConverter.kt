/*
 * Turns an ExtendableTextField into a text box model and mirrors each of its extensions as an icon
 * button, put in the left or right action list by isIconBeforeText. JTextFieldConverter builds the
 * base text box. This converter only adds the action buttons, and rebuilds them when the field's
 * variant property changes to "extendable".
 */
package com.jetbrains.rdserver.ui.converters

import com.intellij.ui.components.fields.ExtendableTextField
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.rd.ui.bedsl.button
import com.jetbrains.rd.ui.icons.toModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.ui.converters.utils.ComponentPropertiesTrackerUtil

class ExtendableTextFieldConverter: RdConverter<ExtendableTextField> {
    override fun convert(component: ExtendableTextField, trackOptions: TrackOptions, lifetime: Lifetime): BeControl {
        val beTextBox = JTextFieldConverter.getBeTextBox(component, lifetime, trackOptions)
        updateIcons(beTextBox, component, lifetime)

        // The buttons are rebuilt only when the variant value is exactly "extendable". Any other
        // value leaves the current buttons in place.
        ComponentPropertiesTrackerUtil.trackComponentNamedProperty(component, "JTextField.variant", trackOptions, lifetime) {
            if (it == "extendable") {
                updateIcons(beTextBox, component, lifetime)
            }
        }

        return beTextBox
    }

    /**
     * Both lists are cleared first, so repeated calls do not stack duplicate buttons. When
     * extensions is null, both lists stay empty.
     */
    private fun updateIcons(beTextBox: BeTextBox, component: ExtendableTextField, lifetime: Lifetime) {
        beTextBox.leftActions.set(listOf())
        beTextBox.rightActions.set(listOf())
        component.extensions?.mapNotNull {
            // An extension without an icon gets no button.
            val icon = it.getIcon(false)
                    ?.toModel() ?: return@mapNotNull null

            if (it.isIconBeforeText) {
                // Each add replaces the property with a copy of the list plus one button. Two left
                // extensions take the list from empty to one to two, in extension order.
                beTextBox.leftActions.set((beTextBox.leftActions.valueOrNull?.toMutableList() ?: mutableListOf()).also { actions ->
                    actions.add(button(icon, lifetime, tooltip = it.tooltip) { it.actionOnClick.run() })
                })
            }
            else {
                beTextBox.rightActions.set((beTextBox.rightActions.valueOrNull?.toMutableList() ?: mutableListOf()).also { actions ->
                    actions.add(button(icon, lifetime, tooltip = it.tooltip) { it.actionOnClick.run() })
                })
            }
        }
    }
}
