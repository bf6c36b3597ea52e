/*
 * Turns a colored text component into a rich-text control with its icon, then keeps text and icon
 * in step with the component through tracked property changes. Each tracked change rebuilds the
 * whole text and icon from the component. The background is picked once, at conversion. For
 * example, fragment backgrounds red, red and none reduce to a single red, which colors the
 * control, while red and blue leave it uncolored.
 */
package com.jetbrains.rdserver.ui.converters

import com.intellij.ui.SimpleColoredComponent
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.ui.bedsl.dsl.richText
import com.jetbrains.rd.ui.bedsl.dsl.withColor
import com.jetbrains.rd.ui.icons.toModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.toRichText
import com.jetbrains.rdserver.ui.converters.utils.ComponentConverterUtil.initDefaultProperties
import com.jetbrains.rdserver.ui.converters.utils.ComponentPropertiesTrackerUtil.trackComponentDefaultProperties
import com.jetbrains.rdserver.ui.converters.utils.ComponentPropertiesTrackerUtil.trackComponentProperties

class SimpleColoredComponentConverter : RdConverter<SimpleColoredComponent> {
    override fun convert(component: SimpleColoredComponent, trackOptions: TrackOptions, lifetime: Lifetime): BeControl {
        val textModel = component.toRichText()
        val beModel = richText(textModel, component.icon?.toModel())
        beModel.initDefaultProperties(component)

        component.trackComponentDefaultProperties(trackOptions, beModel, lifetime)
        component.trackComponentProperties(trackOptions, lifetime) {
            // This replaces the full text value, but the background chosen at conversion is not
            // recomputed here.
            beModel.text.set(component.toRichText())
            beModel.icon.set(component.icon?.toModel())
        }

        // Apply the background color only when all text fragments share a single one
        return beModel.text.valueOrNull?.parts?.mapNotNull { it.backgroundColor }?.distinct()?.singleOrNull()
            ?.let { beModel.withColor(it) }
            ?: beModel
    }
}
