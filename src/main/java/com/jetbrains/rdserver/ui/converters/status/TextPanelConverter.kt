/*
 * Mirrors a status-bar text panel into a BeTextPanel. It copies the default properties and the
 * current text, then, for the given lifetime, re-copies the text whenever the "TextPanel.text"
 * property fires. For the icon-and-arrows variant, the icon is converted and tracked the same way
 * under "TextPanel.icon".
 */
package com.jetbrains.rdserver.ui.converters.status

import com.intellij.openapi.wm.impl.status.TextPanel
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeTextPanel
import com.jetbrains.rd.ui.icons.toModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.ui.converters.RdConverter
import com.jetbrains.rdserver.ui.converters.TrackOptions
import com.jetbrains.rdserver.ui.converters.utils.ComponentConverterUtil
import com.jetbrains.rdserver.ui.converters.utils.ComponentPropertiesTrackerUtil

class TextPanelConverter: RdConverter<TextPanel> {
  override fun convert(component: TextPanel, trackOptions: TrackOptions, lifetime: Lifetime): BeControl {
    val bePanel = BeTextPanel()
    ComponentConverterUtil.initDefaultProperties(bePanel, component)
    bePanel.text.set(component.text)

    ComponentPropertiesTrackerUtil.trackComponentDefaultProperties(component, trackOptions, bePanel, lifetime)

    ComponentPropertiesTrackerUtil.trackComponentNamedProperty(component, "TextPanel.text", trackOptions, lifetime) {
      bePanel.text.set(component.text)
    }

    if (component is TextPanel.WithIconAndArrows) {
      // A missing icon is sent as null rather than skipped, so a later removal clears the model's
      // icon.
      bePanel.icon.set(component.icon?.toModel())
      ComponentPropertiesTrackerUtil.trackComponentNamedProperty(component, "TextPanel.icon", trackOptions, lifetime) {
        bePanel.icon.set(component.icon?.toModel())
      }
    }

    return bePanel
  }
}
