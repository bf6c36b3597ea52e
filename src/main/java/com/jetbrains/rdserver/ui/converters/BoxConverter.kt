package com.jetbrains.rdserver.ui.converters

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.util.lifetime.Lifetime
import javax.swing.Box

/**
 * A box lays its children out in a row or a column by its box layout, as a panel would.
 */
class BoxConverter : RdConverter<Box> {
  override fun convert(component: Box, trackOptions: TrackOptions, lifetime: Lifetime): BeControl =
    createDynamicContainer(component, trackOptions, lifetime, this::convertPanel)

  /**
   * Children are laid out by the box's own layout, as any panel with that layout would be.
   */
  fun convertPanel(box: Box, trackOptions: TrackOptions, lifetime: Lifetime): BeControl =
    BeJPanel(trackOptions, lifetime).buildControl(box.components.asList(), box.layout)
}
