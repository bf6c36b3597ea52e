// Stand-in for the IDE platform: a panel built with the UI DSL; it applies its bindings to the bound properties and resets them from there.
package com.intellij.openapi.ui

import java.awt.LayoutManager
import javax.swing.JPanel

open class DialogPanel(layout: LayoutManager? = null) : JPanel(layout) {
  /** A component's binding to a property: copy the property into the component, the component into the property, and compare. */
  class Binding(val reset: () -> Unit, val apply: () -> Unit, val isModified: () -> Boolean)

  private val bindings = mutableListOf<Binding>()

  fun addBinding(binding: Binding) {
    bindings.add(binding)
    binding.reset()
  }

  fun apply() = bindings.forEach { it.apply() }

  fun reset() = bindings.forEach { it.reset() }

  fun isModified(): Boolean = bindings.any { it.isModified() }
}
