/*
 * Adapts ThreeComponentsSplitterConverter.buildSplitter into a function object of type
 * (ThreeComponentsSplitter, TrackOptions, Lifetime) -> BeControl, passing its three arguments
 * through unchanged and in order.
 */
package com.jetbrains.rdserver.ui.converters

import com.intellij.openapi.ui.ThreeComponentsSplitter
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.util.lifetime.Lifetime

private class ThreeComponentsSplitterBuildSplitterRef(
  private val converter: ThreeComponentsSplitterConverter,
) : (ThreeComponentsSplitter, TrackOptions, Lifetime) -> BeControl {
  override fun invoke(p1: ThreeComponentsSplitter, p2: TrackOptions, p3: Lifetime): BeControl {
    return converter.buildSplitter(p1, p2, p3)
  }
}
