/*
 * Maps a SeparatorComponent to a BeSeparator with the matching grid orientation, keeping no state
 * and adding no listeners.
 */
package com.jetbrains.rdserver.ui.converters

import com.intellij.ui.SeparatorComponent
import com.intellij.ui.SeparatorOrientation
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeSeparator
import com.jetbrains.ide.model.uiautomation.GridOrientation
import com.jetbrains.rd.util.lifetime.Lifetime

internal class SeparatorComponentConverter : RdConverter<SeparatorComponent> {
  override fun convert(component: SeparatorComponent, trackOptions: TrackOptions, lifetime: Lifetime): BeControl {
    // Any orientation other than HORIZONTAL maps to Vertical.
    return BeSeparator(
      if (component.orientation == SeparatorOrientation.HORIZONTAL) GridOrientation.Horizontal else GridOrientation.Vertical
    )
  }
}
