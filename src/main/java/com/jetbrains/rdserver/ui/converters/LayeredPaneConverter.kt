package com.jetbrains.rdserver.ui.converters

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeSpacer
import com.jetbrains.ide.model.uiautomation.BeSizingType
import com.jetbrains.rd.ui.bedsl.dsl.verticalGrid
import com.jetbrains.rd.util.lifetime.Lifetime
import javax.swing.JLayeredPane

/**
 * A layered pane by its layout when it has one; otherwise its visible children from the lowest
 * layer up, one above the other (a single child stands alone).
 */
class LayeredPaneConverter : RdConverter<JLayeredPane> {
  override fun convert(component: JLayeredPane, trackOptions: TrackOptions, lifetime: Lifetime): BeControl =
    createDynamicContainer(component, trackOptions, lifetime, this::convertLayeredPane)

  fun convertLayeredPane(pane: JLayeredPane, trackOptions: TrackOptions, lifetime: Lifetime): BeControl {
    // With a layout, the pane is built like a panel and layers play no part.
    pane.layout?.let { return BeJPanel(trackOptions, lifetime).buildControl(pane.components.asList(), it) }
    // sortedBy is stable, so children of one layer keep their component order. Lower layers come
    // first, at the top.
    val children = pane.components.filter { it.isVisible }.sortedBy { pane.getLayer(it) }
    return when (children.size) {
      // With no visible child the result is an empty spacer.
      0 -> BeSpacer()
      1 -> children.single().toBeModel(trackOptions, lifetime)
      else -> verticalGrid { children.forEach { child -> row(BeSizingType.Fill) { child.toBeModel(trackOptions, lifetime) } } }
    }
  }
}
