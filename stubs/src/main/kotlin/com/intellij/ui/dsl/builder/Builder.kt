// Stand-in for the IDE platform: the Kotlin UI DSL: panels of rows of cells, each cell a component that can be bound to a property.
package com.intellij.ui.dsl.builder

import com.intellij.openapi.fileChooser.FileChooserDescriptor
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.intellij.openapi.ui.VerticalFlowLayout
import java.awt.FlowLayout
import javax.swing.JCheckBox
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JSpinner
import javax.swing.JTextField
import javax.swing.SpinnerNumberModel
import kotlin.reflect.KMutableProperty0

enum class AlignX { LEFT, CENTER, RIGHT, FILL }

/** A component in a row, with its alignment and comment. */
class Cell<out T : JComponent> internal constructor(val component: T, internal val panel: DialogPanel) {
  var horizontalAlign: AlignX = AlignX.LEFT
    private set
  var comment: String? = null
    private set

  /**
   * The alignment is only recorded: the row's flow layout never reads it, while the platform
   * places or stretches the component by it.
   */
  fun align(align: AlignX): Cell<T> = apply { horizontalAlign = align }

  /**
   * The comment is only stored and never shown, while the platform shows it as a label under the
   * component.
   */
  fun comment(comment: String?): Cell<T> = apply { this.comment = comment }
}

/** A row of a panel: an optional label, then cells. */
class Row internal constructor(private val panel: DialogPanel, label: String?) {
  internal val component = JPanel(FlowLayout(FlowLayout.LEFT)).apply { if (label != null) add(JLabel(label)) }

  private fun <T : JComponent> cell(component: T): Cell<T> {
    this.component.add(component)
    return Cell(component, panel)
  }

  fun textField(): Cell<JTextField> = cell(JTextField())

  fun checkBox(text: String): Cell<JCheckBox> = cell(JCheckBox(text))

  fun spinner(range: ClosedRange<Double>, step: Double): Cell<JSpinner> =
    cell(JSpinner(SpinnerNumberModel(range.start, range.start, range.endInclusive, step)))

  fun textFieldWithBrowseButton(descriptor: FileChooserDescriptor): Cell<TextFieldWithBrowseButton> = cell(TextFieldWithBrowseButton(descriptor))
}

/** The panel being built. */
class Panel internal constructor(internal val dialogPanel: DialogPanel) {
  fun row(label: String? = null, init: Row.() -> Unit): Row {
    val row = Row(dialogPanel, label).apply(init)
    dialogPanel.add(row.component)
    return row
  }
}

fun panel(init: Panel.() -> Unit): DialogPanel {
  val dialogPanel = DialogPanel(VerticalFlowLayout())
  Panel(dialogPanel).init()
  return dialogPanel
}

private fun <T : JComponent, V> Cell<T>.bind(property: KMutableProperty0<V>, read: T.() -> V, write: T.(V) -> Unit): Cell<T> = apply {
  panel.addBinding(DialogPanel.Binding(
    reset = { component.write(property.get()) },
    apply = { property.set(component.read()) },
    isModified = { component.read() != property.get() }))
}

@JvmName("bindTextField")
fun Cell<JTextField>.bindText(property: KMutableProperty0<String>): Cell<JTextField> = bind(property, { text }, { text = it })

@JvmName("bindTextBrowse")
fun Cell<TextFieldWithBrowseButton>.bindText(property: KMutableProperty0<String>): Cell<TextFieldWithBrowseButton> = bind(property, { text }, { text = it })

fun Cell<JCheckBox>.bindSelected(property: KMutableProperty0<Boolean>): Cell<JCheckBox> = bind(property, { isSelected }, { isSelected = it })

fun Cell<JSpinner>.bindValue(property: KMutableProperty0<Double>): Cell<JSpinner> = bind(property, { (value as Number).toDouble() }, { value = it })
