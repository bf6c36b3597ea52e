// Stand-in for the IDE platform: a layout placing its components left to right at their preferred widths, with a gap between.
package com.intellij.ui.components.panels

import java.awt.Component
import java.awt.Container
import java.awt.Dimension
import java.awt.LayoutManager2

class HorizontalLayout(private val gap: Int) : LayoutManager2 {
  private val components = mutableListOf<Component>()

  /** The components laid out, in order. */
  fun components(): Sequence<Component> = components.toList().asSequence()

  /**
   * Constraints are ignored here, so all components form one left-to-right run, while the
   * platform's layout sorts them into left, center and right groups by these constraints.
   */
  override fun addLayoutComponent(comp: Component, constraints: Any?) { components.add(comp) }

  override fun addLayoutComponent(name: String?, comp: Component) { components.add(comp) }

  override fun removeLayoutComponent(comp: Component) { components.remove(comp) }

  override fun preferredLayoutSize(parent: Container): Dimension {
    val visible = components.filter { it.isVisible }.map { it.preferredSize }
    val insets = parent.insets
    return Dimension(visible.sumOf { it.width } + maxOf(0, visible.size - 1) * gap + insets.left + insets.right,
                     (visible.maxOfOrNull { it.height } ?: 0) + insets.top + insets.bottom)
  }

  override fun minimumLayoutSize(parent: Container): Dimension = preferredLayoutSize(parent)

  override fun maximumLayoutSize(target: Container): Dimension = Dimension(Int.MAX_VALUE, Int.MAX_VALUE)

  override fun layoutContainer(parent: Container) {
    val insets = parent.insets
    var x = insets.left
    val height = parent.height - insets.top - insets.bottom
    for (c in components.filter { it.isVisible }) {
      val width = c.preferredSize.width
      c.setBounds(x, insets.top, width, height)
      x += width + gap
    }
  }

  override fun getLayoutAlignmentX(target: Container): Float = 0f

  override fun getLayoutAlignmentY(target: Container): Float = 0f

  override fun invalidateLayout(target: Container) = Unit
}
