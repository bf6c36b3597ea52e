/*
 * Watches a Swing container's children and reruns a builder callback when a child is added,
 * removed, shown or hidden. While the outer lifetime is alive, a container listener tracks
 * additions and removals, and each child gets a visibility listener. When the lifetime ends, both
 * kinds of listener are removed. A burst of events collapses into one invokeLater rebuild through
 * a flag. Each rebuild ends the previous builder lifetime and passes the builder a fresh nested
 * one. The constructor takes the lifetime of the first build so the first rebuild can end it.
 */
package com.jetbrains.rdserver.ui.converters

import com.intellij.openapi.application.invokeLater
import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.isNotAlive
import java.awt.Container
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.awt.event.ContainerEvent
import java.awt.event.ContainerListener
import javax.swing.JComponent

internal class ComponentChildrenTracker(
  component: Container,
  val lifetime: Lifetime,
  initialBuilderLifetime: LifetimeDefinition,
  val builder: (childrenLifetime: Lifetime) -> Unit,
) {
  /**
   * True from the moment a rebuild is queued until it starts running, so further events in that
   * window add no second rebuild.
   */
  private var updateScheduled = false
  /**
   * Lifetime handed to the most recent builder call, and replaced on every rebuild.
   */
  private var builderLifetime = initialBuilderLifetime

  init {
    // Child visibility changes affect the built model, so they trigger a rebuild too
    val childComponentListener = object : ComponentAdapter() {
      override fun componentShown(e: ComponentEvent) = scheduleRebuild()
      override fun componentHidden(e: ComponentEvent) = scheduleRebuild()
    }

    val containerListener = object : ContainerListener {
      override fun componentAdded(e: ContainerEvent) {
        val comp = e.child
        // Children carrying this client property are ignored entirely: they get no listener and
        // cause no rebuild.
        if (comp is JComponent && comp.getClientProperty("BE_CONTROLS_SUBSTITUTED_MARKER") != null) return
        comp?.addComponentListener(childComponentListener)
        scheduleRebuild()
      }

      override fun componentRemoved(e: ContainerEvent) {
        val comp = e.child
        if (comp is JComponent && comp.getClientProperty("BE_CONTROLS_SUBSTITUTED_MARKER") != null) return
        comp?.removeComponentListener(childComponentListener)
        scheduleRebuild()
      }
    }

    // Children already present get the visibility listener here, and later ones get it in
    // componentAdded; nothing is attached if the lifetime is already over.
    lifetime.bracketIfAlive(
      opening = {
        component.addContainerListener(containerListener)
        component.components.forEach { it.addComponentListener(childComponentListener) }
      },
      terminationAction = {
        component.removeContainerListener(containerListener)
        component.components.forEach { it.removeComponentListener(childComponentListener) }
      }
    )
  }

  fun scheduleRebuild() {
    if (lifetime.isNotAlive) return
    if (updateScheduled) return
    updateScheduled = true
    invokeLater {
      // Cleared before rebuilding, so events raised while the builder runs queue one more pass
      // instead of being lost.
      updateScheduled = false
      rebuildComponent()
    }
  }

  private fun rebuildComponent() {
    if (lifetime.isNotAlive) return
    val oldLifetime = builderLifetime
    // A failure while ending the old lifetime is only logged, so the new lifetime is still created
    // and the builder still runs.
    try {
      oldLifetime.terminate(eventual = true)
    }
    catch (t: Throwable) {
      Logger.getInstance(ComponentChildrenTracker::class.java).error(t)
    }
    // Nested in the outer lifetime, so ending the tracker also ends the last build.
    builderLifetime = lifetime.createNested()
    builder(builderLifetime)
  }
}
