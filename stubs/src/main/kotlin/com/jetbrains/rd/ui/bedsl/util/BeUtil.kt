// Stand-in for the protocol library's UI DSL: positions of popups, and replaying a client's changes to the controls of a dialog.
package com.jetbrains.rd.ui.bedsl.util

import com.intellij.openapi.ui.popup.Balloon
import com.jetbrains.ide.model.uiautomation.BeButton
import com.jetbrains.ide.model.uiautomation.BeCheckbox
import com.jetbrains.ide.model.uiautomation.BeComboBox
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeControlEvent
import com.jetbrains.ide.model.uiautomation.BeDialog
import com.jetbrains.ide.model.uiautomation.BeLink
import com.jetbrains.ide.model.uiautomation.BePosition
import com.jetbrains.ide.model.uiautomation.BeRadioButton
import com.jetbrains.ide.model.uiautomation.BeTextArea
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.ide.model.uiautomation.BeToggleButton
import com.jetbrains.rd.framework.base.RdReactiveBase
import com.jetbrains.rd.ui.bedsl.extensions.descendants

class BeUtil {
  companion object {
    /** Where a popup goes relative to its anchor; below it when no side is asked for. */
    fun toBePosition(position: Balloon.Position?): BePosition = when (position) {
      Balloon.Position.above -> BePosition.TOP
      Balloon.Position.atLeft -> BePosition.LEFT
      Balloon.Position.atRight -> BePosition.RIGHT
      Balloon.Position.below, null -> BePosition.BOTTOM
    }

    /** The control's place among the controls of the dialog's content, the same in the host's model and in the client's copy. */
    fun BeControl.getHierarchyId(dialog: BeDialog): String =
      dialog.content.valueOrNull?.descendants()?.indexOfFirst { it === this }?.takeIf { it >= 0 }?.toString() ?: ""
  }
}

/** Applies a change the client made to this control, as if it came from the client. */
fun BeControl.execute(event: BeControlEvent) {
  val value = event.value
  RdReactiveBase.fromOtherSide {
    when (this) {
      is BeButton -> action.click.fire(Unit)
      is BeLink -> action.click.fire(Unit)
      is BeTextBox -> text.set(value.orEmpty())
      is BeTextArea -> text.set(value.orEmpty())
      is BeCheckbox -> property.set(value?.toBooleanStrictOrNull())
      is BeRadioButton -> property.set(value?.toBooleanStrictOrNull())
      is BeToggleButton -> property.set(value.toBoolean())
      is BeComboBox -> selectedIndex.set(value?.toIntOrNull() ?: -1)
      else -> {}
    }
  }
}
