/*
 * Turns a Swing JButton into a client button control and keeps the two in step for the given
 * lifetime. Label text and icon are copied once, after which the "text" property is tracked, and
 * when model-change tracking is on, the client's enabled flag is written back to a Swing button. A
 * click from the client runs inside the client-reported screen bounds and a UI interaction marker,
 * then fires the button's action listeners, its mouse listeners, or both. The bounds holder is
 * filled only after the control is built, so it is read at click time, not at creation.
 */
package com.jetbrains.rdserver.ui.converters

import com.jetbrains.ide.model.uiautomation.BeButtonStyle
import com.jetbrains.ide.model.uiautomation.BeCommonBehavior
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.getScreenPositionModel
import com.jetbrains.rd.ide.model.RectangleModel
import com.jetbrains.rd.platform.codeWithMe.toolWindow.fromModel
import com.jetbrains.rd.ui.bedsl.button
import com.jetbrains.rd.ui.bedsl.predefinedBehaviorButton
import com.jetbrains.rd.ui.icons.toModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rdserver.ui.BackendClientComponentHost
import com.jetbrains.rdserver.ui.converters.utils.ComponentConverterUtil
import com.jetbrains.rdserver.ui.converters.utils.ComponentPropertiesTrackerUtil
import com.jetbrains.rdserver.ui.feelLuckUi.BackendFeelLuckyUiHelper
import com.jetbrains.rdserver.ui.feelLuckUi.BeControlsFeelLuckyUiMarker

import javax.swing.JButton

class JButtonConverter : RdConverter<JButton> {
  override fun convert(component: JButton, trackOptions: TrackOptions, lifetime: Lifetime): BeControl {
    // A null text becomes an empty label, so the label model always exists as a target for the
    // icon and for later text updates.
    val labelModel = component.text?.let { text -> ComponentConverterUtil.toBeLabel(text) } ?: ComponentConverterUtil.toBeLabel("")
    component.icon?.let { labelModel.icon.set(it.toModel()) }

    val clientBounds = ClientBoundsProvider()
    // Shared by both button variants below; it captures clientBounds, whose property is set only
    // later, so the bounds are looked up when a click arrives.
    fun onClick() {
      val feelLuckyUiHelper = BackendFeelLuckyUiHelper.getInstance(trackOptions.session)
      BackendClientComponentHost.getInstance().withScreenBounds(component, clientBounds.bounds?.fromModel()) {
        feelLuckyUiHelper.tryExecuteWithUiInteractionMarker(BeControlsFeelLuckyUiMarker()) {
          // doClick runs only if action listeners exist and the synthetic click only if mouse
          // listeners exist; a button with both gets both, and one with neither does nothing.
          if (component.actionListeners.isNotEmpty()) component.doClick()
          if (component.mouseListeners.isNotEmpty()) ComponentConverterUtil.sendSyntheticClick(component, 1, null)
        }
      }
    }

    // Only the root pane's default button becomes a dialog-accept button; a button with no root
    // pane, or one that is not the default, falls through to a plain button.
    val button = component.rootPane?.let { rootPane ->
      if (component == rootPane.defaultButton) {
        predefinedBehaviorButton(labelModel, lifetime, BeCommonBehavior.DIALOG_ACCEPT_BUTTON, BeButtonStyle.DEFAULT) { onClick() }
      }
      else {
        null
      }
    } ?: button(labelModel, lifetime, BeButtonStyle.DEFAULT) { onClick() }

    // Until this call, bounds is null, so withScreenBounds would receive null.
    clientBounds.init(button)

    with(ComponentConverterUtil) { button.initDefaultProperties(component) }
    with(ComponentPropertiesTrackerUtil) { component.trackComponentDefaultProperties(trackOptions, button, lifetime) }

    if (trackOptions.modelChangeTrack) {
      button.enabled.advise(lifetime) { value ->
        trackOptions.beforeModelChange?.invoke()
        // The provider may redirect the write to another JButton; a null result or a non-JButton
        // falls back to the source component.
        val componentToChange = trackOptions.modelChangeComponentProvider?.invoke() as? JButton ?: component
        componentToChange.isEnabled = value
        trackOptions.afterModelChange?.invoke()
      }
    }

    ComponentPropertiesTrackerUtil.trackComponentNamedProperty(component, "text", trackOptions, lifetime) {
      labelModel.text.set(component.text ?: "")
    }

    return button
  }

  // Keeps the screen bounds reported by the client for the converted button.
  private class ClientBoundsProvider {
    private var clientBoundsProp: IProperty<RectangleModel?>? = null
    val bounds: RectangleModel?
      get() = clientBoundsProp?.value

    fun init(control: BeControl) {
      clientBoundsProp = control.getScreenPositionModel().clientBounds
    }
  }
}
