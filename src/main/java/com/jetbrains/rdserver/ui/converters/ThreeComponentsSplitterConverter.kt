package com.jetbrains.rdserver.ui.converters

import com.intellij.openapi.ui.ThreeComponentsSplitter
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeSizingType
import com.jetbrains.rd.ui.bedsl.dsl.horizontalGrid
import com.jetbrains.rd.ui.bedsl.dsl.verticalGrid
import com.jetbrains.rd.util.lifetime.Lifetime

/**
 * The first and last components keep their size and the inner one takes the rest, in a row or a
 * column; missing or hidden ones are left out.
 */
class ThreeComponentsSplitterConverter : RdConverter<ThreeComponentsSplitter> {
  override fun convert(component: ThreeComponentsSplitter, trackOptions: TrackOptions, lifetime: Lifetime): BeControl =
    createDynamicContainer(component, trackOptions, lifetime, this::buildSplitter)

  fun buildSplitter(splitter: ThreeComponentsSplitter, trackOptions: TrackOptions, lifetime: Lifetime): BeControl {
    // Null components fail the isVisible check and are dropped, so the !! below never meets null.
    val parts = listOf(splitter.firstComponent to BeSizingType.Fit, splitter.innerComponent to BeSizingType.Fill,
                       splitter.lastComponent to BeSizingType.Fit).filter { it.first?.isVisible == true }
    // Orientation true stacks the parts top to bottom. With nothing visible, the grid is empty.
    return if (splitter.orientation) verticalGrid { parts.forEach { (c, size) -> row(size) { c!!.toBeModel(trackOptions, lifetime) } } }
    else horizontalGrid { parts.forEach { (c, size) -> column(size) { c!!.toBeModel(trackOptions, lifetime) } } }
  }
}
