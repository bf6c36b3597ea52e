// Stand-in for the IDE platform: finds an occurrence navigator in a component tree and follows changes to that tree.
package com.intellij.ide.actions

import com.intellij.ide.OccurenceNavigator
import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.awt.Component
import java.awt.Container
import java.awt.event.ContainerEvent
import java.awt.event.ContainerListener

object OccurenceNavigatorFinder {
  private fun findNavigator(component: Component?): OccurenceNavigator? = when (component) {
    null -> null
    is OccurenceNavigator -> component
    is Container -> component.components.firstNotNullOfOrNull { findNavigator(it) }
    else -> null
  }

  /** Calls [onChange] with whether a navigator is present now, and again whenever that changes, until [disposable] ends. */
  fun trackNavigatorPresence(component: Component, disposable: Disposable, onChange: (Boolean) -> Unit) {
    var present = findNavigator(component) != null
    onChange(present)
    val watched = mutableListOf<Container>()
    lateinit var listener: ContainerListener
    fun watch(c: Component) {
      if (c !is Container) return
      c.addContainerListener(listener)
      watched.add(c)
      c.components.forEach { watch(it) }
    }
    listener = object : ContainerListener {
      override fun componentAdded(e: ContainerEvent) = changed(e.child)
      override fun componentRemoved(e: ContainerEvent) = changed(null)
      fun changed(added: Component?) {
        added?.let { watch(it) }
        val now = findNavigator(component) != null
        if (now != present) {
          present = now
          onChange(now)
        }
      }
    }
    watch(component)
    Disposer.register(disposable) { watched.forEach { it.removeContainerListener(listener) } }
  }
}
