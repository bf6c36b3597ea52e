/*
 * Converts a JScrollPane by converting its viewport's view. Unless that view scrolls on its own,
 * the view is wrapped in a scrollable panel whose scroll bar policy follows the Swing pane. The
 * viewport, not the pane, is passed to createDynamicContainer, so changes to the viewport's
 * children drive rebuilds.
 */
package com.jetbrains.rdserver.ui.converters

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeControlSizePredefined
import com.jetbrains.ide.model.uiautomation.BeControlSizeType
import com.jetbrains.ide.model.uiautomation.BeEditorImpl
import com.jetbrains.ide.model.uiautomation.BeScrollablePanel
import com.jetbrains.ide.model.uiautomation.BeScrollbarPolicy
import com.jetbrains.ide.model.uiautomation.BeSize
import com.jetbrains.ide.model.uiautomation.BeSpacer
import com.jetbrains.ide.model.uiautomation.BeTreeGrid
import com.jetbrains.rd.ui.bedsl.extensions.innerControl
import com.jetbrains.rd.util.lifetime.Lifetime
import javax.swing.JScrollPane
import javax.swing.JViewport
import javax.swing.ScrollPaneConstants

internal class JScrollPaneConverter : RdConverter<JScrollPane> {
  override fun convert(component: JScrollPane, trackOptions: TrackOptions, lifetime: Lifetime): BeControl {
    val viewport = component.viewport

    return createDynamicContainer(viewport, trackOptions, lifetime, this::buildView)
  }

  internal fun buildView(component: JViewport, trackOptions: TrackOptions, lifetime: Lifetime): BeControl {
    // A viewport whose parent is not a JScrollPane yields an empty spacer.
    val scrollPane = component.parent as? JScrollPane ?: return BeSpacer()

    val viewportModel = component.view.toBeModel(trackOptions, lifetime, BeConversionContext.SCROLL_PANE)

    if (viewportModel.getHasOwnScrollPane()) {
      // TreeGrid and BeEditorImpl has own scroll pane inside itself
      return viewportModel
    }

    // Any policy other than NEVER, whether AS_NEEDED or ALWAYS, counts as enabled. For example, a
    // NEVER horizontal policy with an AS_NEEDED vertical one gives VERTICAL.
    val hasHorizontal = scrollPane.horizontalScrollBarPolicy != ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER
    val hasVertical = scrollPane.verticalScrollBarPolicy != ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER

    val scrollBarPolicy = if (hasHorizontal) {
      if (hasVertical) {
        BeScrollbarPolicy.BOTH
      }
      else {
        BeScrollbarPolicy.HORIZONTAL
      }
    }
    else {
      if (hasVertical) {
        BeScrollbarPolicy.VERTICAL
      }
      else {
        BeScrollbarPolicy.NONE
      }
    }

    val size = BeControlSizePredefined(BeSize(BeControlSizeType.FIT_TO_CONTENT, 1),
                                       BeSize(BeControlSizeType.FIT_TO_CONTENT, 1))

    // Both axes are sized to fit content, so the panel's extent follows the converted view.
    return BeScrollablePanel(scrollBarPolicy, size, viewportModel)
  }

  /**
   * Tests the result of innerControl rather than the control itself, for both types.
   */
  private fun BeControl.getHasOwnScrollPane(): Boolean = this.innerControl() is BeTreeGrid || this.innerControl() is BeEditorImpl
}
