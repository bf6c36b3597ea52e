/*
 * Mirrors a JTextArea as a model text area whose wrapping flags are fixed at creation and whose
 * text is refreshed through property tracking.
 */
package com.jetbrains.rdserver.ui.converters

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeTextArea
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.ui.converters.utils.ComponentConverterUtil
import com.jetbrains.rdserver.ui.converters.utils.ComponentPropertiesTrackerUtil
import javax.swing.JTextArea

internal class JTextAreaConverter : RdConverter<JTextArea> {
  override fun convert(component: JTextArea, trackOptions: TrackOptions, lifetime: Lifetime): BeControl {
    val area = BeTextArea(component.lineWrap, component.wrapStyleWord)

    with(ComponentConverterUtil) { area.initDefaultProperties(component) }

    // A null text leaves the model's initial value untouched, while the tracker callback below
    // sets the text without this check.
    if (component.text != null) {
      area.text.set(component.text)
    }

    with(ComponentPropertiesTrackerUtil) { component.trackComponentDefaultProperties(trackOptions, area, lifetime) }

    ComponentPropertiesTrackerUtil.trackComponentProperties(component, trackOptions, lifetime) {
      area.text.set(component.text)
    }

    return area
  }
}
