// Stand-in for the protocol library's UI DSL: builders of UI control models (labels, grids, tabs, text boxes).
package com.jetbrains.rd.ui.bedsl.dsl

import com.jetbrains.ide.model.uiautomation.BeAbstractText
import com.jetbrains.ide.model.uiautomation.BeAlignment
import com.jetbrains.ide.model.uiautomation.BeComboBox
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeDock
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeGridElement
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.ide.model.uiautomation.BeMarginType
import com.jetbrains.ide.model.uiautomation.BeRichText
import com.jetbrains.ide.model.uiautomation.BeSizingType
import com.jetbrains.ide.model.uiautomation.BeSpacer
import com.jetbrains.ide.model.uiautomation.BeTab
import com.jetbrains.ide.model.uiautomation.BeTabbedControl
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.ide.model.uiautomation.BeTextBoxSettings
import com.jetbrains.ide.model.uiautomation.BeTextSettings
import com.jetbrains.ide.model.uiautomation.BeUnitSize
import com.jetbrains.ide.model.uiautomation.GridOrientation
import com.jetbrains.rd.ide.model.EffectStyle
import com.jetbrains.rd.ide.model.FontStyle
import com.jetbrains.rd.ide.model.IconModel
import com.jetbrains.rd.ide.model.RichStringModel
import com.jetbrains.rd.ide.model.RichTextModel
import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.atomic.AtomicLong

internal fun plainText(text: String) = RichTextModel(listOf(RichStringModel(text, null, null, null, EffectStyle.None, FontStyle.Regular)))

fun label(text: String = "", icon: IconModel? = null): BeLabel = BeLabel(false).apply {
  this.text.set(plainText(text))
  this.icon.set(icon)
}

fun richText(text: RichTextModel, icon: IconModel? = null): BeRichText = BeRichText(false).apply {
  this.text.set(text)
  this.icon.set(icon)
}

fun richText(text: String, icon: IconModel? = null): BeRichText = richText(plainText(text), icon)

fun spacer(): BeSpacer = BeSpacer()

/** The text shown, parts joined. */
fun BeAbstractText.getText(): String = text.valueOrNull?.parts?.joinToString("") { it.text } ?: ""

fun BeAbstractText.setText(value: String) = text.set(plainText(value))

/** The text settings of a text control; null for other controls. */
fun BeControl.tryGetSettings(): BeTextSettings? = (this as? BeAbstractText)?.settings

fun tab(title: BeAbstractText, isClosable: Boolean = false, content: () -> BeControl): BeTab = BeTab(title, content(), isClosable)

fun tabbedControl(placement: BeDock = BeDock.TOP): BeTabbedControl = BeTabbedControl(placement)

/** A tabbed control filled by [init]; the selection follows the tabs while [lifetime] lasts. */
fun tabbedControl(lifetime: Lifetime, init: BeTabbedControl.() -> Unit): BeTabbedControl = BeTabbedControl().apply {
  init()
  if (tabs.isNotEmpty() && selectedIndex.valueOrNull == null) selectedIndex.set(0)
  tabs.advise(lifetime) { if (tabs.isEmpty()) selectedIndex.set(-1) else if ((selectedIndex.valueOrNull ?: -1) >= tabs.size) selectedIndex.set(tabs.size - 1) }
}

fun getBeGridElement(control: BeControl, sizingType: BeSizingType = BeSizingType.Fit, align: BeAlignment = BeAlignment.Default): BeGridElement =
  BeGridElement(control, BeUnitSize(sizingType), align)

@JvmName("gridElementOf")
fun BeControl.getBeGridElement(sizingType: BeSizingType = BeSizingType.Fit, align: BeAlignment = BeAlignment.Default): BeGridElement =
  getBeGridElement(this, sizingType, align)

/** Collects the cells of a grid, in order. */
class BeGridBuilder internal constructor() {
  internal val elements = ArrayList<BeGridElement>()

  fun column(size: BeSizingType = BeSizingType.Fit, align: BeAlignment = BeAlignment.Default, content: () -> BeControl) {
    elements.add(getBeGridElement(content(), size, align))
  }

  fun row(size: BeSizingType = BeSizingType.Fit, align: BeAlignment = BeAlignment.Default, content: () -> BeControl) {
    elements.add(getBeGridElement(content(), size, align))
  }
}

private fun grid(orientation: GridOrientation, spacing: BeMarginType, init: BeGridBuilder.() -> Unit): BeGrid =
  BeGrid(orientation, spacing).apply { items.set(BeGridBuilder().apply(init).elements) }

fun horizontalGrid(intercellSpacing: BeMarginType = BeMarginType.DefaultIntercellSpacing, init: BeGridBuilder.() -> Unit): BeGrid =
  grid(GridOrientation.Horizontal, intercellSpacing, init)

fun verticalGrid(intercellSpacing: BeMarginType = BeMarginType.DefaultIntercellSpacing, init: BeGridBuilder.() -> Unit): BeGrid =
  grid(GridOrientation.Vertical, intercellSpacing, init)

/** Makes [control] the grid's only cell; it keeps the size of the cell it replaces unless [clear]. */
fun BeGrid.setElement(control: BeControl, clear: Boolean = false) {
  val old = if (clear) null else items.valueOrNull?.firstOrNull()
  items.set(listOf(getBeGridElement(control, old?.size?.unit ?: BeSizingType.Fit, old?.align ?: BeAlignment.Default)))
}

private val nextControlId = AtomicLong()

/** Gives the control its id (a new one when none is given) and the tooltip, enabled and visible state of [content]. */
fun BeControl.beInit(content: BeControl? = null, controlId: String? = null) {
  this.controlId.set(controlId ?: "control-${nextControlId.incrementAndGet()}")
  if (content != null) {
    tooltip.set(content.tooltip.value)
    enabled.set(content.enabled.value)
    content.visible.valueOrNull?.let { visible.set(it) }
  }
}

fun textBox(lifetime: Lifetime, readonly: Boolean = false): BeTextBox =
  BeTextBox(BeTextBoxSettings().apply { this.readonly.set(readonly) }).apply {
    text.advise(lifetime) { settings.caret.set(settings.caret.value.coerceAtMost(it.length)) }
  }

/** A combo box of [items] shown by [present], with [selected] chosen; [onSelected] hears the client's choices. */
fun <T> combobox(lifetime: Lifetime, items: List<T>, selected: T, tooltip: String, onSelected: (T) -> Unit, present: (T) -> BeControl): BeComboBox =
  BeComboBox(BeTextBoxSettings()).apply {
    values.addAll(items.map(present))
    selectedIndex.set(items.indexOf(selected))
    if (tooltip.isNotEmpty()) this.tooltip.set(tooltip)
    selectedIndex.change.advise(lifetime) { index -> items.getOrNull(index)?.let(onSelected) }
  }
