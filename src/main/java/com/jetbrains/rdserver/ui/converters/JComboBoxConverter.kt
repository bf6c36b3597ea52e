/*
 * Converts a Swing combo box to a client combo box, using an editor-backed control when the box is
 * editable and a plain item list otherwise. Each item is drawn through the box's own cell renderer
 * into a throwaway JList and converted with options built from the session alone. Selection from
 * the client is written back to selectedIndex, and the non-editable form also follows the Swing
 * list model through ComboBoxDataListener while the lifetime lives. The "JComponent.outline"
 * client property drives validation results, and "JComboBox.isBorderless" wraps the result in an
 * empty border.
 */
package com.jetbrains.rdserver.ui.converters

import com.jetbrains.ide.model.uiautomation.BeComboBox
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeControlWithValidationOnProperty
import com.jetbrains.ide.model.uiautomation.BeEditorComboBox
import com.jetbrains.ide.model.uiautomation.BeEmptyBorder
import com.jetbrains.ide.model.uiautomation.ValidationResult
import com.jetbrains.ide.model.uiautomation.ValidationStates
import com.jetbrains.ide.model.uiautomation.ValidationStyle
import com.jetbrains.rd.ui.bedsl.dsl.combobox
import com.jetbrains.rd.ui.bedsl.dsl.withBorder
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.ui.converters.utils.ComponentPropertiesTrackerUtil

import javax.swing.JComboBox
import javax.swing.JList

class JComboBoxConverter<T> : RdConverter<JComboBox<T>> {
  override fun convert(component: JComboBox<T>, trackOptions: TrackOptions, lifetime: Lifetime): BeControl {
    // The result of either branch is cast so that enabled and validation can be set on one type
    // below.
    val control: BeControlWithValidationOnProperty = if (!component.isEditable) {
      getNonEditable(component, lifetime, trackOptions)
    }
    else {
      getEditable(component, lifetime, trackOptions)
    } as BeControlWithValidationOnProperty

    control.enabled.set(component.isEnabled)

    with(ComponentPropertiesTrackerUtil) { component.trackComponentDefaultProperties(trackOptions, control, lifetime) }
    // Only "error", "warning" and null change validation; any other value leaves the previous
    // result in place.
    ComponentPropertiesTrackerUtil.trackComponentNamedProperty(component, "JComponent.outline", trackOptions, lifetime) { newValue ->
      if (newValue == "error") {
        control.validationResult.set(ValidationResult(ValidationStates.validationError))
      }
      else if (newValue == "warning") {
        control.validationResult.set(ValidationResult(ValidationStates.validationWarning))
      }
      else if (newValue == null) {
        // We have to clean old validation error or warning
        control.validationResult.set(ValidationResult(ValidationStates.validationPassed))
      }
    }

    // Comparing with true means a missing or non-Boolean property keeps the normal border.
    val resultControl = if (component.getClientProperty("JComboBox.isBorderless") == true) {
      control.withBorder(BeEmptyBorder())
    }
    else {
      control
    }

    return resultControl
  }


  private fun getEditable(component: JComboBox<T>, lifetime: Lifetime, trackOptions: TrackOptions): BeEditorComboBox {
    val controls = convertEditableItems(component, trackOptions, lifetime)
    // The editor component is converted with the caller's full trackOptions, unlike the items.
    val beEditorComponent = toBeModel(component.editor.editorComponent, trackOptions, lifetime)
    val control = BeEditorComboBox(beEditorComponent)
    control.values.addAll(controls)
    control.validationStyle.set(ValidationStyle.Border)

    // Unlike the non-editable path, every index change is written straight to the source component
    // without checking modelChangeTrack or the component provider.
    control.selectedIndex.change.advise(lifetime) { value ->
      applySelectedIndex(trackOptions, component, value)
    }

    return control
  }

  private fun getNonEditable(component: JComboBox<T>, lifetime: Lifetime, trackOptions: TrackOptions): BeComboBox {
    val items = convertNonEditableItems(component, trackOptions, lifetime)
    // With no selection (index -1), getOrNull gives null and the first item is used; with an empty
    // model the renderer draws a null value at index 0. Example: three items and selectedIndex -1
    // give items[0].
    val selectedValue = items.getOrNull(component.selectedIndex) ?: items.firstOrNull()
                        ?: toBeModel(component.renderer.getListCellRendererComponent(JList<T>(), null, 0, false, false), trackOptions, lifetime)

    val model = combobox(
      lifetime,
      items,
      selectedValue,
      "",
      { onSelectedEvent(trackOptions, component, items, it) },
      { it }
    )

    if (trackOptions.componentChangeTrack) {
      val listener = ComboBoxDataListener(model, this, component, trackOptions, lifetime)

      lifetime.bracketIfAlive({
                                component.model.addListDataListener(listener)
                              }, {
                                component.model.removeListDataListener(listener)
                              })
    }

    return model
  }

  /**
   * The size is read once and items are visited in order, so result index i matches model index i;
   * an empty model yields an empty list.
   */
  private fun <R> convertItems(component: JComboBox<T>, itemConverter: (T, Int) -> R): List<R> {
    val len = component.model.size
    val items = mutableListOf<R>()
    for (i in 0 until len) {
      val value = component.model.getElementAt(i)
      val item = itemConverter(value, i)
      items.add(item)
    }
    return items
  }

  private fun convertEditableItems(component: JComboBox<T>, trackOptions: TrackOptions, lifetime: Lifetime): List<BeControl> {
    return convertItems(component) { value, i ->
      val renderComponent = component.renderer.getListCellRendererComponent(JList<T>(), value, i, false, false)
      // Items get fresh options built from the session and false only, not the caller's
      // trackOptions.
      val beModel = toBeModel(renderComponent, TrackOptions(trackOptions.session, false), lifetime)
      beModel
    }
  }

  /**
   * Does the same conversion as convertEditableItems, but it is internal, so other code in the
   * module can call it.
   */
  internal fun convertNonEditableItems(component: JComboBox<T>, trackOptions: TrackOptions, lifetime: Lifetime): List<BeControl> {
    return convertItems(component) { value, i ->
      val renderComponent = component.renderer.getListCellRendererComponent(JList<T>(), value, i, false, false)
      val beModel = toBeModel(renderComponent, TrackOptions(trackOptions.session, false), lifetime)
      beModel
    }
  }

  /**
   * The before and after hooks bracket the write, in that order.
   */
  private fun applySelectedIndex(trackOptions: TrackOptions, component: JComboBox<*>, index: Int) {
    trackOptions.beforeModelChange?.invoke()
    component.selectedIndex = index
    trackOptions.afterModelChange?.invoke()
  }

  private fun onSelectedEvent(trackOptions: TrackOptions, component: JComboBox<*>, beValues: List<BeControl>, value: BeControl) {
    if (trackOptions.modelChangeTrack) {
      trackOptions.beforeModelChange?.invoke()
      val componentToChange = trackOptions.modelChangeComponentProvider?.invoke() as? JComboBox<*> ?: component
      // indexOf compares by equality; a value not found gives -1, which clears the selection. The
      // index comes from this box's items even when the provider returns another combo box.
      componentToChange.selectedIndex = beValues.indexOf(value)
      trackOptions.afterModelChange?.invoke()
    }
  }
}
