/*
 * Mirrors a Swing component's state onto a BeControl model through listeners whose Lifetime
 * decides when they are removed. The default-properties tracker joins a general property listener
 * (for enabled, tooltip and focusable) with a visibility subscription. The property-change
 * listeners run their callbacks through withComponentChange, which fires the before hook, runs the
 * action under the session's client id, then fires the after hook. Every tracker returns without
 * subscribing when componentChangeTrack is off, and the JvmName overloads let Java callers pass
 * the component as the first argument.
 */
package com.jetbrains.rdserver.ui.converters.utils

import com.intellij.codeWithMe.ClientId
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.ControlVisibility
import com.jetbrains.rd.swing.visibleProperty
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.ui.converters.TrackOptions
import java.beans.PropertyChangeEvent
import java.beans.PropertyChangeListener
import javax.swing.JComponent

object ComponentPropertiesTrackerUtil {
  private const val ENABLE_PROPERTY_NAME = "enabled"
  private const val FOCUSABLE_PROPERTY_NAME = "focusable"

  fun JComponent.trackComponentDefaultProperties(trackOptions: TrackOptions, beControl: BeControl, lifetime: Lifetime, invisibleState: ControlVisibility = ControlVisibility.Hidden) {
    trackComponentProperties(trackOptions, lifetime) {
      // Property names not listed here are ignored, and each value is read back from the component
      // rather than taken from the event.
      when(it.propertyName) {
        ENABLE_PROPERTY_NAME -> beControl.enabled.set(isEnabled)
        JComponent.TOOL_TIP_TEXT_KEY -> beControl.tooltip.set(toolTipText)
        FOCUSABLE_PROPERTY_NAME -> beControl.focusable.set(isFocusable)
      }
    }
    trackComponentVisibleProperty(trackOptions, beControl, lifetime, invisibleState)
  }

  @JvmName("trackDefaultPropertiesOf")
  fun trackComponentDefaultProperties(component: JComponent, trackOptions: TrackOptions, beControl: BeControl, lifetime: Lifetime, invisibleState: ControlVisibility = ControlVisibility.Hidden) =
    component.trackComponentDefaultProperties(trackOptions, beControl, lifetime, invisibleState)

  fun JComponent.trackComponentVisibleProperty(trackOptions: TrackOptions, beControl: BeControl, lifetime: Lifetime, invisibleState: ControlVisibility = ControlVisibility.Hidden) {
    if(!trackOptions.componentChangeTrack) return
    // This callback does not go through withComponentChange, so no before or after hooks and no
    // explicit client id wrap the visibility update.
    visibleProperty().advise(lifetime) {
      beControl.visible.set(ComponentConverterUtil.getControlVisibility(this, invisibleState))
    }
  }

  fun JComponent.trackComponentNamedProperty(name: String, trackOptions: TrackOptions, lifetime: Lifetime, action: (Any?) -> Unit) {
    if (!trackOptions.componentChangeTrack) return
    // Only the event's newValue reaches the action, and it may be null.
    val listener = PropertyChangeListener {
      trackOptions.withComponentChange { action(it.newValue) }
    }
    // bracketIfAlive adds the listener only if the lifetime is still alive and removes it when the
    // lifetime ends; the same listener instance is needed for both calls so the removal matches.
    lifetime.bracketIfAlive(
      { addPropertyChangeListener(name, listener) },
      { removePropertyChangeListener(name, listener) })
  }

  @JvmName("trackNamedPropertyOf")
  fun trackComponentNamedProperty(component: JComponent, name: String, trackOptions: TrackOptions, lifetime: Lifetime, action: (Any?) -> Unit) =
    component.trackComponentNamedProperty(name, trackOptions, lifetime, action)

  fun JComponent.trackComponentProperties(trackOptions: TrackOptions, lifetime: Lifetime, action: (PropertyChangeEvent) -> Unit) {
    if (!trackOptions.componentChangeTrack) return
    val listener = PropertyChangeListener {
      trackOptions.withComponentChange { action(it) }
    }
    lifetime.bracketIfAlive(
      { addPropertyChangeListener(listener) },
      { removePropertyChangeListener(listener) })
  }

  @JvmName("trackPropertiesOf")
  fun trackComponentProperties(component: JComponent, trackOptions: TrackOptions, lifetime: Lifetime, action: (PropertyChangeEvent) -> Unit) =
    component.trackComponentProperties(trackOptions, lifetime, action)

  // Runs the action under the session's client id, surrounded by the optional before/after hooks
  fun TrackOptions.withComponentChange(action: () -> Unit) {
    // The after hook runs only when the action returns normally, because there is no try/finally
    // around it.
    beforeComponentChange?.invoke()
    ClientId.withExplicitClientId(session.clientId) {
      action()
    }
    afterComponentChange?.invoke()
  }

  @JvmName("withComponentChangeOf")
  fun withComponentChange(trackOptions: TrackOptions, action: () -> Unit) = trackOptions.withComponentChange(action)
}
