/*
 * Converts an InplaceButton into an icon-style button model whose content is a label holding the
 * Swing button's icon. Icon changes refresh that same label. Client clicks call doClick. When
 * model-change tracking is on, enabled changes made on the client side are written back to the
 * Swing button.
 */
package com.jetbrains.rdserver.ui.converters

import com.intellij.ui.InplaceButton
import com.jetbrains.ide.model.uiautomation.BeButton
import com.jetbrains.ide.model.uiautomation.BeButtonStyle
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.ide.model.uiautomation.BeUserAction
import com.jetbrains.rd.ui.icons.toModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.ui.converters.utils.ComponentConverterUtil
import com.jetbrains.rdserver.ui.converters.utils.ComponentPropertiesTrackerUtil

class InplaceButtonConverter: RdConverter<InplaceButton> {
    override fun convert(component: InplaceButton, trackOptions: TrackOptions, lifetime: Lifetime): BeControl {
        // Kept in a local so that later icon updates go to the same label the button shows.
        val icon = BeLabel(false)

        val button = BeButton(BeUserAction(), icon, BeButtonStyle.ICON).also {
            ComponentConverterUtil.initDefaultProperties(it, component)
            updateComponentIcon(component, icon)
        }

        if (trackOptions.modelChangeTrack) {
            // The write-back goes to the provider's component only when the provider exists and
            // returns an InplaceButton. Otherwise it goes to the converted button. The before and
            // after hooks bracket the write.
            button.enabled.advise(lifetime) { newValue: Boolean ->
                trackOptions.beforeModelChange?.invoke()
                (trackOptions.modelChangeComponentProvider?.invoke() as? InplaceButton ?: component).isEnabled = newValue
                trackOptions.afterModelChange?.invoke()
            }
        }

        ComponentPropertiesTrackerUtil.trackComponentDefaultProperties(component, trackOptions, button, lifetime)
        // The new value is ignored. The icon is always re-read from the component.
        ComponentPropertiesTrackerUtil.trackComponentNamedProperty(component, "icon", trackOptions, lifetime) {
            updateComponentIcon(component, icon)
        }

        button.action.click.advise(lifetime) {
            component.doClick()
        }

        return button
    }

    private fun updateComponentIcon(component: InplaceButton, beLabel: BeLabel) {
        beLabel.icon.set(component.icon.toModel())
    }
}
