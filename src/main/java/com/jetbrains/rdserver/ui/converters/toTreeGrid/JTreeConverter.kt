package com.jetbrains.rdserver.ui.converters.toTreeGrid

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.ui.converters.RdConverter
import com.jetbrains.rdserver.ui.converters.TrackOptions
import javax.swing.JTree

/**
 * A tree becomes a tree grid whose lines follow the tree's model, selection and expansion (see [BeJTree]).
 */
class JTreeConverter : RdConverter<JTree> {
  /**
   * Each call builds a new BeJTree and returns its control.
   */
  override fun convert(component: JTree, trackOptions: TrackOptions, lifetime: Lifetime): BeControl =
    BeJTree(component, lifetime, trackOptions).beControl
}
