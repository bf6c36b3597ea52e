/*
 * Turns a new-item popup panel into a remote UI model made of a text box over a selectable list.
 * It walks the Swing tree depth-first, converts each JComponent and flattens every converted
 * control's descendants into one sequence. From that sequence it takes the first text box and the
 * first tree grid. When the grid has fewer than two rows, only the text box is returned, or an
 * error label if there is no text box. Otherwise the up and down keys in the text box cycle the
 * grid selection, and both Enter and a grid double-click fire the panel's apply action.
 */
package com.jetbrains.rdserver.ui.converters.custom

import com.intellij.ide.ui.newItemPopup.NewItemSimplePopupPanel
import com.intellij.openapi.actionSystem.CommonShortcuts
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeScrollSettings
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.ide.model.uiautomation.BeTreeGrid
import com.jetbrains.ide.model.uiautomation.BeTreeGridLine
import com.jetbrains.ide.model.uiautomation.ValidationStyle
import com.jetbrains.rd.platform.util.TreeTraverse
import com.jetbrains.rd.ui.bedsl.withCustomShortcut
import com.jetbrains.rd.ui.bedsl.withDoubleClick
import com.jetbrains.rd.ui.bedsl.dsl.verticalGrid
import com.jetbrains.rd.ui.bedsl.dsl.label
import com.jetbrains.rd.ui.bedsl.extensions.descendants
import com.jetbrains.rd.ui.bedsl.extensions.descendantsOfType
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.SplitBackendBundle
import com.jetbrains.rdserver.ui.converters.toBeModel
import com.jetbrains.rdserver.ui.converters.RdConverter
import com.jetbrains.rdserver.ui.converters.TrackOptions

import javax.swing.JComponent

internal class NewItemSimplePopupPanelConverter : RdConverter<NewItemSimplePopupPanel> {

  override fun convert(component: NewItemSimplePopupPanel, trackOptions: TrackOptions, lifetime: Lifetime): BeControl {
    val components: Sequence<BeControl?> = TreeTraverse.descendantsDfs(component) { it.components.mapNotNull { it as? JComponent }.asSequence() }
      .map { it.toBeModel(trackOptions, lifetime).descendants() }
      .flatten()
    // Only the first text box found gets the inner-border validation style, and only if its
    // validationStyle property is present.
    val beTextBox: BeTextBox? = components.filterIsInstance<BeTextBox>().firstOrNull()?.also { it.validationStyle?.set(ValidationStyle.InnerBorder) }
    val list = components.filterIsInstance<BeTreeGrid>().firstOrNull()
    // Enter in the text box fires the panel's apply action with a null argument. This wrapper is
    // null when no text box was found.
    val textBoxBehaviorWrapper = beTextBox?.withCustomShortcut(lifetime, CommonShortcuts.ENTER, true) {
      component.applyAction.consume(null)
    }

    // without at least two rows only the text box is shown
    return if (list == null || list.fakeRoot.children.isEmpty() || list.fakeRoot.children.size == 1) {
      // The error label is shown only when there is neither a usable list nor a text box.
      textBoxBehaviorWrapper ?: label(SplitBackendBundle.message("new.item.popup.something.went.wrong.on.load"))
    }
    else {
      // A list without a text box is returned bare, with no auto-scroll, arrow keys or
      // double-click wiring.
      if (textBoxBehaviorWrapper == null) return list
      // Keeps the row moved to by the arrow keys visible.
      list.configuration.autoScroll.set(BeScrollSettings.AUTOSCROLL_TO_SELECTION)

      // The rows are captured once here, and both shortcut handlers index into this fixed list.
      val rows = list.descendantsOfType<BeTreeGridLine>().toList()

      textBoxBehaviorWrapper
        .withCustomShortcut(lifetime, CommonShortcuts.getMoveUp(), true) {
          // find selected row
          val currentSelected = rows.indexOfFirst { it.isSelected.value as Boolean }
          // With no selected row, the arrow keys do nothing rather than picking a start row.
          if (currentSelected < 0) {
            return@withCustomShortcut
          }

          // unselect current row
          rows[currentSelected].isSelected.value = false

          // select previous row, wrapping to the last one
          val nextToSelect = if (currentSelected == 0) {
            // With 3 rows, pressing up on index 0 selects index 2.
            rows.size - 1
          }
          else {
            currentSelected - 1
          }
          rows[nextToSelect].isSelected.value = true
        }
        .withCustomShortcut(lifetime, CommonShortcuts.getMoveDown(), true) {
          val currentSelected = rows.indexOfFirst { it.isSelected.value as Boolean }
          if (currentSelected < 0) {
            return@withCustomShortcut
          }

          // unselect current row
          rows[currentSelected].isSelected.value = false

          // select next row, wrapping to the first one
          val nextToSelect = if (currentSelected == rows.size - 1) {
            // With 3 rows, pressing down on index 2 selects index 0.
            0
          }
          else {
            currentSelected + 1
          }
          rows[nextToSelect].isSelected.value = true
        }

      val listBehaviorWrapper = list
        .withDoubleClick(lifetime, false) {
          component.applyAction.consume(null)
        }

      // The text box goes in the first row, above the list.
      verticalGrid {
        row {
          textBoxBehaviorWrapper
        }
        row {
          listBehaviorWrapper
        }
      }
    }
  }
}
