package com.jetbrains.rdserver.ui.converters

import com.intellij.openapi.ui.Splitter
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeSizingType
import com.jetbrains.ide.model.uiautomation.BeSpacer
import com.jetbrains.rd.ui.bedsl.dsl.horizontalGrid
import com.jetbrains.rd.ui.bedsl.dsl.verticalGrid
import com.jetbrains.rd.util.lifetime.Lifetime

/**
 * The two sides of a splitter share the space, side by side or one above the other; a missing or
 * hidden side leaves the other alone.
 */
class SplitterConverter : RdConverter<Splitter> {
  override fun convert(component: Splitter, trackOptions: TrackOptions, lifetime: Lifetime): BeControl =
    createDynamicContainer(component, trackOptions, lifetime, this::buildSplitter)

  fun buildSplitter(splitter: Splitter, trackOptions: TrackOptions, lifetime: Lifetime): BeControl {
    // Null and hidden sides are dropped before counting.
    val sides = listOfNotNull(splitter.firstComponent, splitter.secondComponent).filter { it.isVisible }
    // A single side stands alone, without a grid; with no side the result is an empty spacer.
    if (sides.size < 2) return sides.firstOrNull()?.toBeModel(trackOptions, lifetime) ?: BeSpacer()
    // Orientation true stacks the sides top to bottom; false puts them side by side. Each side
    // takes Fill.
    return if (splitter.orientation) verticalGrid { sides.forEach { row(BeSizingType.Fill) { it.toBeModel(trackOptions, lifetime) } } }
    else horizontalGrid { sides.forEach { column(BeSizingType.Fill) { it.toBeModel(trackOptions, lifetime) } } }
  }
}
