/*
 * Turns Swing panels and containers into remote UI model controls that can be rebuilt when their
 * children change. JPanelConverter wraps each panel in a dynamic container whose content comes
 * from BeJPanel. createDynamicContainer and createDynamicGrid follow one pattern: build once under
 * a nested lifetime, then set visibility from the Swing component. Then, if component changes are
 * tracked, they give ComponentChildrenTracker a rebuild callback that swaps in a freshly built
 * control. The remaining helpers build small grids and map grid layout constraints, gaps and
 * alignments onto their model equivalents.
 */
package com.jetbrains.rdserver.ui.converters

import com.intellij.codeWithMe.ClientId
import com.intellij.ui.dsl.gridLayout.Constraints
import com.intellij.ui.dsl.gridLayout.HorizontalAlign
import com.intellij.ui.dsl.gridLayout.UnscaledGaps
import com.intellij.ui.dsl.gridLayout.VerticalAlign
import com.jetbrains.ide.model.uiautomation.BeAlignment
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeDynamicControlContainer
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeGridConstraints
import com.jetbrains.ide.model.uiautomation.BeGridElement
import com.jetbrains.ide.model.uiautomation.BeMargin
import com.jetbrains.ide.model.uiautomation.BeMarginType
import com.jetbrains.ide.model.uiautomation.BeSizingType
import com.jetbrains.ide.model.uiautomation.BeUnitSize
import com.jetbrains.ide.model.uiautomation.ControlVisibility
import com.jetbrains.ide.model.uiautomation.GridOrientation
import com.jetbrains.rd.ui.bedsl.dsl.horizontalGrid
import com.jetbrains.rd.ui.bedsl.dsl.setElement
import com.jetbrains.rd.ui.bedsl.dsl.util.BeMarginsBuilder
import com.jetbrains.rd.util.lifetime.Lifetime
import java.awt.BorderLayout
import java.awt.Container
import javax.swing.JPanel

/**
 * Converts a panel by its layout (see [BeJPanel]), rebuilt when its children change.
 */
class JPanelConverter : RdConverter<JPanel> {
  /**
   * Goes through createDynamicContainer, so the panel's content can later be replaced while the
   * returned container object stays the same.
   */
  override fun convert(component: JPanel, trackOptions: TrackOptions, lifetime: Lifetime): BeControl =
    createDynamicContainer(component, trackOptions, lifetime, this::convertPanel)

  fun convertPanel(panel: JPanel, trackOptions: TrackOptions, lifetime: Lifetime): BeControl =
    BeJPanel(trackOptions, lifetime).buildControl(panel)
}

/**
 * The five BorderLayout constraint names, with CENTER first, followed by NORTH, SOUTH, EAST and
 * WEST.
 */
internal val BORDER_LAYOUT_SIDES: Array<String> = arrayOf(BorderLayout.CENTER, BorderLayout.NORTH, BorderLayout.SOUTH, BorderLayout.EAST, BorderLayout.WEST)

fun horizontalGridOf(intercellSpacing: BeMarginType, vararg controls: Pair<BeControl?, Boolean>): BeControl {
  return gridOf(GridOrientation.Horizontal, intercellSpacing, *controls)
}

/**
 * Null controls are dropped, and each remaining one becomes a grid element sized Fill when its
 * flag is true and Fit otherwise. For (a, true), (null, false), (b, false) the result is a grid of
 * a as Fill and b as Fit. With no present controls the grid is empty.
 */
private fun gridOf(orientation: GridOrientation, intercellSpacing: BeMarginType, vararg controls: Pair<BeControl?, Boolean>): BeControl {
  val elements = controls.filter { (c, _) -> c != null }
  // A single present control is returned as is, without a wrapping grid
  if (elements.size == 1) {
    // The flag of a lone control is ignored, so (null, true), (c, true) yields c itself with no
    // Fill sizing.
    return elements.first().first!!
  }

  return BeGrid(orientation, intercellSpacing).apply {
    items.set(controls.mapNotNull { (control, autoSize) ->
      control?.let { BeGridElement(it, BeUnitSize(if (autoSize) BeSizingType.Fill else BeSizingType.Fit)) }
    })
  }
}

fun <T : Container> createDynamicContainer(panel: T,
                                           trackOptions: TrackOptions,
                                           lifetime: Lifetime,
                                           builder: (T, TrackOptions, Lifetime) -> BeControl): BeDynamicControlContainer {
  val beContainer = BeDynamicControlContainer()
  // The nested lifetime scopes the first built content and is passed to the tracker alongside the
  // outer lifetime; rebuilds get their lifetime from the tracker instead.
  val childrenLifetime = lifetime.createNested()
  val control = builder(panel, trackOptions, childrenLifetime)
  beContainer.content.set(control)
  // Visibility is read only once here, and a hidden panel maps to Collapsed; later visibility
  // changes are not followed by this function.
  beContainer.visible.set(if (panel.isVisible) ControlVisibility.Visible else ControlVisibility.Collapsed)

  if (trackOptions.componentChangeTrack) {
    ComponentChildrenTracker(panel, lifetime, childrenLifetime) { builderLifetime ->
      val newControl = ClientId.withClientId(trackOptions.session.clientId) {
        builder(panel, trackOptions, builderLifetime)
      }
      beContainer.content.set(newControl)
    }
  }

  return beContainer
}

/**
 * Works like createDynamicContainer, but the result is itself a BeGrid. A control that is already
 * a grid is used directly, and rebuilds replace the grid's element through setElement with clear =
 * true rather than setting container content.
 */
fun <T : Container> createDynamicGrid(panel: T,
                                      trackOptions: TrackOptions,
                                      lifetime: Lifetime,
                                      builder: (T, TrackOptions, Lifetime) -> BeControl): BeGrid {
  val childrenLifetime = lifetime.createNested()
  val control = builder(panel, trackOptions, childrenLifetime)
  // Non-grid controls are wrapped into a single-column grid
  val beGrid = control as? BeGrid ?: horizontalGrid {
    column(BeSizingType.Fill) { control }
  }
  beGrid.visible.set(if (panel.isVisible) ControlVisibility.Visible else ControlVisibility.Collapsed)

  if (trackOptions.componentChangeTrack) {
    ComponentChildrenTracker(panel, lifetime, childrenLifetime) { builderLifetime ->
      val newControl = ClientId.withExplicitClientId(trackOptions.session.clientId) {
        builder(panel, trackOptions, builderLifetime)
      }
      beGrid.setElement(newControl, clear = true)
    }
  }

  return beGrid
}

/**
 * gridIndex comes first. It is followed by the cell position and span copied unchanged, the
 * converted alignments, the baseline flag, gaps and visual paddings as margins, and the width
 * group.
 */
internal fun Constraints.toBeModel(gridIndex: Int): BeGridConstraints {
  return BeGridConstraints(gridIndex, x, y, width, height,
                           horizontalAlign.toBeAlignment(), verticalAlign.toBeAlignment(),
                           baselineAlign, gaps.toBeMargin(), visualPaddings.toBeMargin(), widthGroup)
}

private fun UnscaledGaps.toBeMargin(): BeMargin {
  // Reorders the gap fields into the left, top, right, bottom argument order of the margin
  // builder.
  return BeMarginsBuilder.margin(left, top, right, bottom)
}

private fun HorizontalAlign.toBeAlignment(): BeAlignment {
  return when (this) {
    HorizontalAlign.LEFT -> BeAlignment.Left
    HorizontalAlign.CENTER -> BeAlignment.Center
    HorizontalAlign.RIGHT -> BeAlignment.Right
    // FILL on either axis becomes Stretch, and CENTER maps to the same Center value for both axes.
    HorizontalAlign.FILL -> BeAlignment.Stretch
  }
}

private fun VerticalAlign.toBeAlignment(): BeAlignment {
  return when (this) {
    VerticalAlign.TOP -> BeAlignment.Top
    VerticalAlign.CENTER -> BeAlignment.Center
    VerticalAlign.BOTTOM -> BeAlignment.Bottom
    VerticalAlign.FILL -> BeAlignment.Stretch
  }
}
