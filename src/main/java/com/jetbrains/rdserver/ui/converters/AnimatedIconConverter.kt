/*
 * Converts an AnimatedIcon component into a BeAnimatedIcon model control of the predefined
 * process-icon type. It then attaches the shared default-property tracking to that control for the
 * given lifetime.
 */
package com.jetbrains.rdserver.ui.converters

import com.intellij.util.ui.AnimatedIcon
import com.jetbrains.ide.model.uiautomation.BeAnimatedIcon
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.PredefinedType
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.ui.converters.utils.ComponentPropertiesTrackerUtil

class AnimatedIconConverter: RdConverter<AnimatedIcon> {
  override fun convert(
    component: AnimatedIcon,
    trackOptions: TrackOptions,
    lifetime: Lifetime
  ): BeControl {
    // The label falls back from tooltip text to component name to an empty string, so a component
    // with neither gets an empty name.
    val name = component.toolTipText ?: component.name ?: ""
    val beIcon = BeAnimatedIcon(name, PredefinedType.PROCESS_ICON)
    if (trackOptions.modelChangeTrack) {
      // TODO: pass change if something changes
    }
    ComponentPropertiesTrackerUtil.trackComponentDefaultProperties(component, trackOptions, beIcon, lifetime)
    return beIcon
  }
}
