/*
 * Mirrors a JProgressBar into a BeProgress and keeps it current. It updates on changes to the
 * "indeterminate" property and on model change events. The ChangeListener is added only if the
 * lifetime is still alive, and it is removed when the lifetime ends.
 */
package com.jetbrains.rdserver.ui.converters

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeProgress
import com.jetbrains.ide.model.uiautomation.DefiniteProgress
import com.jetbrains.ide.model.uiautomation.IndefiniteProgress
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.ui.converters.utils.ComponentPropertiesTrackerUtil

import javax.swing.JProgressBar
import javax.swing.event.ChangeListener

class ProgressConverter : RdConverter<JProgressBar> {
  override fun convert(component: JProgressBar, trackOptions: TrackOptions, lifetime: Lifetime): BeControl {
    val control = BeProgress()
    updateProgress(component, control)

    ComponentPropertiesTrackerUtil.trackComponentNamedProperty(component, "indeterminate", trackOptions, lifetime) {
      updateProgress(component, control)
    }

    val changeListener = ChangeListener { updateProgress(component, control) }
    lifetime.bracketIfAlive({
                             component.addChangeListener(changeListener)
                           }, {
                             component.removeChangeListener(changeListener)
                           })
    return control
  }

  /**
   * Switches execute between IndefiniteProgress and DefiniteProgress. An existing DefiniteProgress
   * is reused, so only its fraction changes.
   */
  private fun updateProgress(component: JProgressBar, control: BeProgress) {
    val progressControl  = control.execute
    if (component.isIndeterminate) {
      if (progressControl.value is IndefiniteProgress) {
        return // no need to update
      }
      progressControl.set(IndefiniteProgress())
    } else {
      val definiteControl = progressControl.value as? DefiniteProgress ?: DefiniteProgress(null, null).also {
        progressControl.set(it)
      }

      // Percentage, not a 0..1 fraction. For example, value 30 with minimum 0 and maximum 60 gives
      // 50.0. If maximum equals minimum, the floating-point division gives NaN or infinity instead
      // of throwing.
      val fraction = 100.0 * (component.model.value - component.model.minimum) / (component.model.maximum - component.model.minimum)
      definiteControl.fraction.set(fraction)
    }
  }
}
