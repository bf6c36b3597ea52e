/*
 * Turns a member chooser dialog's Swing content into a remote UI model and then marks every line
 * of its tree grid as selected. The center of the content panel becomes the main model. If the
 * south area holds a component, that component is converted as well and placed below in a vertical
 * grid, where the main part fills the space. Selection is applied to the converted model, not to
 * the Swing tree.
 */
package com.jetbrains.rdserver.ui.dialogs

import com.intellij.ide.util.MemberChooser
import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeSizingType
import com.jetbrains.ide.model.uiautomation.BeTreeGrid
import com.jetbrains.ide.model.uiautomation.BeTreeGridLine
import com.jetbrains.rd.ui.bedsl.dsl.verticalGrid
import com.jetbrains.rd.ui.bedsl.extensions.descendantsOfType
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.ui.converters.TrackOptions
import com.jetbrains.rdserver.ui.converters.toBeModel
import java.awt.BorderLayout
import javax.swing.JComponent

class MemberChooserModalAction : RdModalDialogAction<MemberChooser<*>> {
  /**
   * Returns the BorderLayout center child. It falls back to the component itself when the layout
   * is not a BorderLayout or the center is empty or not a JComponent.
   */
  private fun JComponent.extractCenterPane(): JComponent {
    val layout = this.layout
    return if (layout is BorderLayout) {
      layout.getLayoutComponent(this, BorderLayout.CENTER) as? JComponent ?: this
    }
    else this
  }

  /**
   * Unlike the center lookup, this gives null rather than the component itself, so with no south
   * child no second row is built.
   */
  private fun JComponent.extractSouthPane(): JComponent? {
    val layout = this.layout
    return if (layout is BorderLayout) {
      layout.getLayoutComponent(this, BorderLayout.SOUTH) as? JComponent
    }
    else null
  }

  override fun execute(lifetime: Lifetime, session: ClientAppSession, dialogWrapper: MemberChooser<*>) {
    // The `!!` throws if the dialog has no content panel.
    val content = dialogWrapper.contentPanel!!
    val centerPane = content.extractCenterPane().toBeModel(TrackOptions(session), lifetime)
    val southSection = content.extractSouthPane()
    // If the south pane does not use a BorderLayout, the center lookup returns the south pane
    // itself, so the whole pane is converted.
    val beErrorText = southSection?.extractCenterPane()?.toBeModel(TrackOptions(session), lifetime)
    val dialogContent = if (beErrorText != null) {
      verticalGrid {
        row(BeSizingType.Fill) {
          centerPane
        }
        row {
          beErrorText
        }
      }
    }
    else centerPane

    // Only the first tree grid found in the converted tree is changed; if there is none, nothing
    // is selected.
    val listOfMethods = dialogContent.descendantsOfType<BeTreeGrid>().firstOrNull()
    listOfMethods?.let {
      val linesToSelect = it.descendantsOfType<BeTreeGridLine>()
      for (line in linesToSelect) {
        line.isSelected.value = true
      }
    }
  }
}
