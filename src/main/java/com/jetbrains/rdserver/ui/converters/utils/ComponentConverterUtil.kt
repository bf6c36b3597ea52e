package com.jetbrains.rdserver.ui.converters.utils

import com.intellij.openapi.util.NlsSafe
import com.jetbrains.ide.model.uiautomation.BeAbstractText
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.ide.model.uiautomation.ControlVisibility
import com.jetbrains.rd.ide.model.EffectStyle
import com.jetbrains.rd.ide.model.FontStyle
import com.jetbrains.rd.ide.model.RichStringModel
import com.jetbrains.rd.ide.model.RichTextModel
import com.jetbrains.rd.platform.colors.toModel
import com.jetbrains.rd.ui.bedsl.dsl.label
import com.jetbrains.rd.ui.bedsl.dsl.withBorder
import com.jetbrains.rd.ui.bedsl.dsl.withMaxSize
import com.jetbrains.rd.ui.bedsl.dsl.withMinSize
import com.jetbrains.rd.ui.bedsl.dsl.withPreferredSize
import com.jetbrains.rdclient.ui.bindableUi.views.utils.toModel
import com.jetbrains.rdserver.ui.converters.BeConversionContext
import java.awt.Color
import java.awt.Component
import java.awt.Dialog
import java.awt.Rectangle
import java.awt.event.MouseEvent
import javax.swing.JComponent
import javax.swing.SwingUtilities
import javax.swing.plaf.UIResource

object ComponentConverterUtil {
  /**
   * Copies the enabled, tooltip, focusable and visible state of the component onto the control.
   */
  fun BeControl.initDefaultProperties(component: JComponent) {
    enabled.set(component.isEnabled)
    tooltip.set(component.toolTipText)
    focusable.set(component.isFocusable)
    // An invisible component maps to Hidden.
    visible.set(getControlVisibility(component, ControlVisibility.Hidden))
  }

  /**
   * Needed because on the JVM this overload would have the same signature as the extension above.
   */
  @JvmName("initDefaultPropertiesOf")
  fun initDefaultProperties(control: BeControl, component: JComponent) = control.initDefaultProperties(component)

  fun toBeLabel(@NlsSafe text: String): BeLabel = label(text)

  /**
   * Replays a click of the left button as press, release and click events, at the centre of
   * [bounds] or of the component.
   */
  fun JComponent.sendSyntheticClick(clicks: Int, bounds: Rectangle?) {
    // Without bounds, the click lands in the component's own area, in its own coordinates.
    val area = bounds ?: Rectangle(0, 0, width, height)
    // For example, an area of (0, 0, 80, 20) is clicked at (40, 10).
    val x = area.x + area.width / 2
    val y = area.y + area.height / 2
    for (id in intArrayOf(MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED)) {
      // No modifiers and no popup trigger. clicks is the click count, e.g. 2 for a double click;
      // each event takes its own timestamp.
      dispatchEvent(MouseEvent(this, id, System.currentTimeMillis(), 0, x, y, clicks, false, MouseEvent.BUTTON1))
    }
  }

  /**
   * Needed because on the JVM this overload would have the same signature as the extension above.
   */
  @JvmName("sendSyntheticClickTo")
  fun sendSyntheticClick(component: JComponent, clicks: Int, bounds: Rectangle?) = component.sendSyntheticClick(clicks, bounds)

  /**
   * The id a client finds the control by: its control id, else its data id, else empty.
   */
  fun BeControl.getControlOrDataId(): String = controlId.value.ifEmpty { dataId.valueOrNull?.toString().orEmpty() }

  /**
   * Sets the text in the given colour when it is a custom one; the mnemonic character, when
   * [mnemonicIdx] points into the text, is underlined.
   */
  fun BeAbstractText.setTextFrom(text: String?, color: Color, mnemonicIdx: Int) {
    // Null text is taken as empty.
    val value = text.orEmpty()
    // The foreground is null for look-and-feel colours, so the client uses its own.
    val fg = getCustomForeground(color)?.toModel()
    fun part(s: String, style: FontStyle) = RichStringModel(s, fg, null, null, EffectStyle.None, style)
    // For example, "Open" with index 1 gives "O", an underlined "p", then "en". An index outside
    // the text, such as -1, gives one regular part.
    val parts = if (mnemonicIdx in value.indices) listOf(part(value.substring(0, mnemonicIdx), FontStyle.Regular),
                                                         part(value.substring(mnemonicIdx, mnemonicIdx + 1), FontStyle.Underline),
                                                         part(value.substring(mnemonicIdx + 1), FontStyle.Regular))
    else listOf(part(value, FontStyle.Regular))
    // Empty parts are dropped: index 0 gives no leading part, and empty text gives no parts at
    // all.
    this.text.set(RichTextModel(parts.filter { it.text.isNotEmpty() }))
  }

  /**
   * Needed because on the JVM this overload would have the same signature as the extension above.
   */
  @JvmName("setTextOf")
  fun setTextFrom(control: BeAbstractText, text: String?, color: Color, mnemonicIdx: Int) = control.setTextFrom(text, color, mnemonicIdx)

  /**
   * Null for the look and feel's own colours, which the client has its own of.
   */
  fun getCustomForeground(color: Color?): Color? = color?.takeUnless { it is UIResource }

  /**
   * The caller chooses which state an invisible component gets.
   */
  fun getControlVisibility(component: JComponent, invisibleState: ControlVisibility): ControlVisibility =
    if (component.isVisible) ControlVisibility.Visible else invisibleState

  /**
   * True for a modal dialog itself or for a component inside one; any other window counts as not
   * modal.
   */
  fun isComponentInModalWindowLikeContext(component: Component): Boolean =
    (component as? Dialog ?: SwingUtilities.getWindowAncestor(component) as? Dialog)?.isModal == true

  /**
   * The component's border on the control; tree grid cells keep none, their grid spaces them.
   */
  fun withBorder(model: BeControl, component: JComponent, context: BeConversionContext): BeControl {
    if (context == BeConversionContext.TREE_GRID) return model
    // A component without a border returns the model unchanged.
    return component.border?.toModel()?.let { model.withBorder(it) } ?: model
  }

  /**
   * The sizes set on the component on the control; tree grid cells are sized by their grid.
   */
  fun withSizeConstraints(model: BeControl, component: JComponent, context: BeConversionContext): BeControl {
    if (context == BeConversionContext.TREE_GRID) return model
    var result = model
    // Only sizes set explicitly on the component are carried; computed sizes are left to the
    // client's layout.
    if (component.isPreferredSizeSet) component.preferredSize.let { result = result.withPreferredSize(it.width, it.height) }
    if (component.isMinimumSizeSet) component.minimumSize.let { result = result.withMinSize(it.width, it.height) }
    if (component.isMaximumSizeSet) component.maximumSize.let { result = result.withMaxSize(it.width, it.height) }
    return result
  }
}
