/*
 * Converts a Swing JLabel into a remote UI model control. Depending on the label's text,
 * foreground, icon, mouse listeners and conversion context, the result is a plain label, a
 * rich-text label, an icon button, a borderless clickable button or a spacer. Text and icon are
 * copied once and copied again whenever tracked properties change, for as long as the given
 * lifetime lasts. The file also maps Swing text positions onto the model's enum, and points the
 * control's target at the control that the labelFor component is converted to.
 */
package com.jetbrains.rdserver.ui.converters

import com.intellij.icons.AllIcons
import com.intellij.ui.components.JBLabel
import com.jetbrains.ide.model.uiautomation.BeAbstractText
import com.jetbrains.ide.model.uiautomation.BeButtonStyle
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeGaps
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.ide.model.uiautomation.BeRichText
import com.jetbrains.ide.model.uiautomation.BeTextHorizontalPosition
import com.jetbrains.rd.ui.bedsl.button
import com.jetbrains.rd.ui.bedsl.dsl.beInit
import com.jetbrains.rd.ui.bedsl.dsl.getText
import com.jetbrains.rd.ui.bedsl.dsl.spacer
import com.jetbrains.rd.ui.bindable.ExtensionStorage
import com.jetbrains.rd.ui.icons.toModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.ui.converters.utils.ComponentConverterUtil
import com.jetbrains.rdserver.ui.converters.utils.ComponentConverterUtil.getControlOrDataId
import com.jetbrains.rdserver.ui.converters.utils.ComponentConverterUtil.initDefaultProperties
import com.jetbrains.rdserver.ui.converters.utils.ComponentConverterUtil.sendSyntheticClick
import com.jetbrains.rdserver.ui.converters.utils.ComponentPropertiesTrackerUtil.trackComponentDefaultProperties
import com.jetbrains.rdserver.ui.converters.utils.ComponentPropertiesTrackerUtil.trackComponentProperties
import com.jetbrains.rdserver.ui.feelLuckUi.BackendFeelLuckyUiHelper
import com.jetbrains.rdserver.ui.feelLuckUi.BeControlsFeelLuckyUiMarker

import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.SwingConstants
import javax.swing.ToolTipManager

class JLabelConverter : RdConverter<JLabel> {
  override fun convert(component: JLabel, trackOptions: TrackOptions, lifetime: Lifetime): BeControl {
    // A plain JLabel always allows wrapping; only a JBLabel can turn it off.
    val isAutoWrap = if (component is JBLabel) component.isAllowAutoWrapping else true
    // HTML text, matched case-insensitively, wins over a custom colour. For example, "<HTML>a"
    // gives a wrapping BeLabel, while plain text with a custom foreground gives BeRichText, and
    // plain text in the default colour never wraps.
    val control: BeAbstractText = if (component.text?.startsWith("<html>", true) == true) {
      BeLabel(isAutoWrap)
    }
    else if (component.customForeground != null) {
      // Rich text component - for colored text
      BeRichText(isAutoWrap)
    }
    else {
      BeLabel(false)
    }

    with(control) {
      setTextFrom(component)
      initDefaultProperties(component)
      // The first copy sets the icon only when one exists, but the tracker below also sets null
      // when the icon is removed.
      component.icon?.let { icon.set(it.toModel()) }
      setTextPosition(component.horizontalTextPosition)

      // Keeps text and icon in step with the Swing label after conversion, until the lifetime
      // ends.
      component.trackComponentProperties(trackOptions, lifetime) {
        setTextFrom(component)
        icon.set(component.icon?.toModel())
      }
    }

    if (trackOptions.conversionSettings.conversionContext == BeConversionContext.TREE_GRID) {
      // In a tree grid, a label with no text that shows the menu-arrow icon becomes an icon-style
      // button whose action does nothing.
      if (component.text.isNullOrEmpty() && component.icon == AllIcons.Icons.Ide.MenuArrow) {
        val button = button(control, lifetime, BeButtonStyle.ICON) {}
        button.apply {
          // The button takes over the label's control id, so the wrapped label is identified
          // through the button.
          beInit(control, controlId.value)
          component.trackComponentDefaultProperties(trackOptions, this, lifetime)
        }
        return button
      }
    }

    // Any mouse listener other than the ToolTipManager (which registers only to show tooltips) is
    // taken to mean that the label reacts to clicks.
    if (component.mouseListeners.any { it !is ToolTipManager }) {
      // This may be a text button. Send a synthetic click to the button.
      val button = button(control, lifetime, BeButtonStyle.NO_BORDER) {
        // A click on the remote button is replayed on the Swing label as a single synthetic click,
        // run inside the helper's UI-interaction marker.
        val helper = BackendFeelLuckyUiHelper.getInstance(trackOptions.session)
        helper.tryExecuteWithUiInteractionMarker(BeControlsFeelLuckyUiMarker()) {
          component.sendSyntheticClick(1, null)
        }
      }
      button.apply {
        beInit(control, controlId.value)
        component.trackComponentDefaultProperties(trackOptions, this, lifetime)
      }
      return button
    }

    // Only this path tracks default properties on the label itself; the button paths above track
    // them on the button instead.
    component.trackComponentDefaultProperties(trackOptions, control, lifetime)
    if (trackOptions.conversionSettings.conversionContext == BeConversionContext.GRID) {
      control.settings.gaps.set(BeGaps.EMPTY)
    }

    // This check runs after default tracking has been attached, and the label control is then
    // dropped in favour of the spacer.
    if (trackOptions.conversionSettings.conversionContext == BeConversionContext.TREE_GRID
        && control.icon.value == null
        && control.getText().isEmpty()) {
      // No icon and no text: replace the empty label with a spacer.
      return spacer()
    }

    // Whenever the labelFor component is converted, this label's target is set to that control's
    // id; labelFor components that are not JComponents are passed as null.
    ExtensionStorage.getInstance(trackOptions.session).registerConverterExtension(lifetime, component.labelFor as? JComponent) { bc, _ ->
      control.target.set(bc.getControlOrDataId())
    }

    return control
  }
}

/**
 * Translates Swing's horizontal text constants into the model enum; any other value falls back to
 * LEADING.
 */
fun BeAbstractText.setTextPosition(horizontalPosition: Int): Unit = horizontalTextPosition.set(
  when (horizontalPosition) {
    SwingConstants.CENTER -> BeTextHorizontalPosition.CENTER
    SwingConstants.LEFT -> BeTextHorizontalPosition.LEFT
    SwingConstants.RIGHT -> BeTextHorizontalPosition.RIGHT
    SwingConstants.LEADING -> BeTextHorizontalPosition.LEADING
    SwingConstants.TRAILING -> BeTextHorizontalPosition.TRAILING
    else -> BeTextHorizontalPosition.LEADING
  }
)

/**
 * Passes the text, the colour and the mnemonic index together, so the mnemonic stays tied to the
 * text it marks.
 */
private fun BeAbstractText.setTextFrom(label: JLabel) = with(ComponentConverterUtil) {
  setTextFrom(label.text, label.foreground, label.displayedMnemonicIndex)
}

/**
 * A non-null value here selects BeRichText for non-HTML text.
 */
private val JLabel.customForeground get() = ComponentConverterUtil.getCustomForeground(foreground)
