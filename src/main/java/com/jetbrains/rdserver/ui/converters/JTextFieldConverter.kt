/*
 * Converts a Swing text field into a BeTextBox model and keeps the two in step for the given
 * lifetime. The model starts with the field's text, a caret at the end, a read-only flag and, if
 * the field has one, its empty-text placeholder. Depending on the track options, edits on the
 * model are written into a text field and text changes in the field are pushed back to the model.
 * One UpdateFlag shared by both directions stops each write from echoing back. The outline and
 * editable properties are mapped onto validation state and the read-only setting.
 */
package com.jetbrains.rdserver.ui.converters

import com.intellij.util.ui.ComponentWithEmptyText
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.ide.model.uiautomation.ValidationResult
import com.jetbrains.ide.model.uiautomation.ValidationStates
import com.jetbrains.rd.swing.textProperty
import com.jetbrains.rd.ui.bedsl.dsl.textBox
import com.jetbrains.rd.ui.bedsl.extensions.UpdateFlag
import com.jetbrains.rd.ui.bedsl.extensions.ignoreOnReentrancy
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.ui.converters.utils.ComponentConverterUtil
import com.jetbrains.rdserver.ui.converters.utils.ComponentPropertiesTrackerUtil
import javax.swing.JTextField

class JTextFieldConverter : RdConverter<JTextField> {
  override fun convert(component: JTextField, trackOptions: TrackOptions, lifetime: Lifetime): BeControl {
    return getBeTextBox(component, lifetime, trackOptions)
  }

  companion object {
    fun getBeTextBox(component: JTextField, lifetime: Lifetime, trackOptions: TrackOptions): BeTextBox {
      // Both advise handlers below share this flag, so while one direction is writing, the
      // notification that write causes in the other direction is ignored instead of looping.
      val textChange = UpdateFlag()
      val beTextBox = textBox(
        lifetime,
        !component.isEditable
      )

      ComponentConverterUtil.initDefaultProperties(beTextBox, component)
      beTextBox.text.set(component.text)
      // The caret is placed after the last character, e.g. for "abc" the caret is 3.
      beTextBox.settings.caret.set(component.text.length)

      if (component is ComponentWithEmptyText) {
        beTextBox.placeholder.set(component.emptyText.text)
      }

      if (trackOptions.modelChangeTrack) {
        beTextBox.text.advise(lifetime) {
          textChange.ignoreOnReentrancy {
            trackOptions.beforeModelChange?.invoke()
            // The model text goes to the provider's component only if it returns a JTextField. A
            // missing provider, a null result or another type falls back to the converted field.
            val componentToChange = trackOptions.modelChangeComponentProvider?.invoke() as? JTextField ?: component
            componentToChange.text = beTextBox.text.value
            trackOptions.afterModelChange?.invoke()
          }
        }
      }

      ComponentPropertiesTrackerUtil.trackComponentDefaultProperties(component, trackOptions, beTextBox, lifetime)

      ComponentPropertiesTrackerUtil.trackComponentNamedProperty(component, "JComponent.outline", trackOptions, lifetime) {
        // Only "error", "warning" and null change the validation result. Any other outline value
        // leaves the previous state in place.
        when (it) {
          "error" -> beTextBox.validationResult.set(ValidationResult(ValidationStates.validationError))
          "warning" -> beTextBox.validationResult.set(ValidationResult(ValidationStates.validationWarning))
          null -> beTextBox.validationResult.set(ValidationResult(ValidationStates.validationPassed))
        }
      }
      ComponentPropertiesTrackerUtil.trackComponentNamedProperty(component, "editable", trackOptions, lifetime) {
        // The callback value is ignored and isEditable is read again, so the model always mirrors
        // the field's current state.
        beTextBox.settings.readonly.set(!component.isEditable)
      }

      if (trackOptions.componentChangeTrack) {
        component.textProperty().advise(lifetime) {
          textChange.ignoreOnReentrancy {
            ComponentPropertiesTrackerUtil.withComponentChange(trackOptions) {
              beTextBox.text.set(it)
            }
          }
        }
      }
      return beTextBox
    }
  }
}
