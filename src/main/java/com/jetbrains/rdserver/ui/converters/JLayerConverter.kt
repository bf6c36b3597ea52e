/*
 * Converts a JLayer into a single-row vertical grid that holds the model of the layer's current
 * view. When the "view" property changes, the grid's element is rebuilt from the new view.
 */
package com.jetbrains.rdserver.ui.converters

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.ui.bedsl.dsl.setElement
import com.jetbrains.rd.ui.bedsl.dsl.verticalGrid
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.SequentialLifetimes
import com.jetbrains.rdserver.ui.converters.utils.ComponentPropertiesTrackerUtil.trackComponentNamedProperty

import javax.swing.JLayer

class JLayerConverter : RdConverter<JLayer<*>> {
  override fun convert(component: JLayer<*>, trackOptions: TrackOptions, lifetime: Lifetime): BeControl {
    // Each next() ends the lifetime of the previous view, and all of them sit under the
    // converter's lifetime, so ending that lifetime also ends the current view.
    val viewLifetimes = SequentialLifetimes(lifetime)
    val beControl = verticalGrid {
      row { toBeModel(component.view, trackOptions, viewLifetimes.next()) }
    }

    // Replacing the view ends the old view's lifetime, reconverts it and swaps the grid element.
    component.trackComponentNamedProperty("view", trackOptions, lifetime) {
      beControl.setElement(toBeModel(component.view, trackOptions, viewLifetimes.next()))
    }

    return beControl
  }
}
