/*
 * Converts a table cell combo box editor into a combo box model. The options are listed once,
 * using the editor's own string function, and the current editor value is preselected. When
 * model-change tracking is on, a selection made on the client side is stored back through
 * setDefaultValue.
 */
package com.jetbrains.rdserver.ui.converters

import com.intellij.ui.components.editors.JBComboBoxTableCellEditorComponent
import com.jetbrains.ide.model.uiautomation.BeComboBox
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeTextBoxSettings
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.ui.converters.utils.ComponentConverterUtil

class JBComboBoxTableCellEditorComponentConverter: RdConverter<JBComboBoxTableCellEditorComponent> {
    override fun convert(component: JBComboBoxTableCellEditorComponent, trackOptions: TrackOptions, lifetime: Lifetime): BeControl {
        val beComboBox = BeComboBox(BeTextBoxSettings())

        // Using the editor's own string function keeps the client text the same as the Swing
        // editor's.
        val toStringFun = component.getToString()
        component.options.forEach {
            beComboBox.values.add(ComponentConverterUtil.toBeLabel(toStringFun.`fun`(it)))
        }

        // indexOf returns -1 when editorValue is not among the options, for example value c with
        // options a and b.
        beComboBox.selectedIndex.set(component.options.indexOf(component.editorValue))

        if (trackOptions.modelChangeTrack) {
            beComboBox.selectedIndex.advise(lifetime) { newSelectedIndex: Int ->
                trackOptions.beforeModelChange?.invoke()
                val filteredComponent = trackOptions.modelChangeComponentProvider?.invoke() as? JBComboBoxTableCellEditorComponent
                val appComponent = filteredComponent ?: component
                // The index is checked against the target component's options, which may differ
                // from the converted one. With three options, index 3 or -1 is skipped, but the
                // after hook still runs.
                if (newSelectedIndex in appComponent.options.indices) {
                    val newValue = appComponent.options[newSelectedIndex]
                    appComponent.setDefaultValue(newValue)
                }
                trackOptions.afterModelChange?.invoke()
            }
        }

        return beComboBox
    }
}
