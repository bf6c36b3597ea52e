/*
 * Binds local UI components inside an adapter's window by walking the Swing tree from its root
 * pane and asking each enabled binder, in extension order, whether it accepts a component. A
 * container listener on each visited component keeps this in step with later additions and
 * removals. Each successful binding gets a lifetime nested in the adapter's lifetime; that
 * lifetime is stored on the component and terminated on unbind. For a binding that reports a host
 * component, its window-relative bounds and showing state are pushed into the model while the
 * binding lives. When the adapter's lifetime ends, the whole tree is unregistered.
 */
package com.jetbrains.rdserver.lux.local

import com.intellij.ide.ui.ShowingContainer
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.ui.UiUtils
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.util.registry.RegistryValue
import com.jetbrains.rd.ide.model.LxLocalComponent
import com.jetbrains.rd.platform.codeWithMe.lux.toLx
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rdserver.lux.adapter.LuxComponentAdapter
import com.jetbrains.rdserver.lux.local.LuxBackendLocalBinder.AcceptBehavior.ACCEPT_SKIP_SUBTREE
import com.jetbrains.rdserver.lux.local.LuxBackendLocalBinder.AcceptBehavior.DO_NOT_ACCEPT
import java.awt.Component
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.awt.event.ContainerAdapter
import java.awt.event.ContainerEvent
import java.awt.event.HierarchyBoundsListener
import java.awt.event.HierarchyEvent
import java.awt.event.HierarchyListener
import javax.swing.JComponent
import javax.swing.JRootPane
import javax.swing.RootPaneContainer
import javax.swing.SwingUtilities

/**
 * Binds local components found in the window hierarchy of an adapter, using the binders enabled
 * by the "lux.localComponents" registry value ("all", "none" or a comma-separated list of binder names).
 *
 * @see LuxBackendLocalBinder
 */
object LuxBackendLocalBindingManager {

  private val logger = Logger.getInstance(LuxBackendLocalBindingManager::class.java)
  private val paranoidLogger = Logger.getInstance("paranoid#${this::class.java.name}")

  /**
   * Looked up on every access, so the getters below follow registry changes made at runtime.
   */
  private val registryValue: RegistryValue get() = Registry.get("lux.localComponents")

  /**
   * Compared as is, without the lowercasing applied in enabledLocalComponents.
   */
  private val allBindersEnabled: Boolean
    get() = registryValue.asString() == "all"

  /**
   * Example: " Foo, none ,Bar" is lowercased, split into " foo", " none " and "bar", trimmed, and
   * "none" is dropped, giving foo and bar.
   */
  private val enabledLocalComponents: List<String>
    get() = registryValue.asString().lowercase().split(",").map { it.trim() }.filter { it != "none" }

  private val localBinders: List<LuxBackendLocalBinderEP>
    get() = LuxBackendLocalBinder.EP_NAME.extensionList.filter {
      // Binder names are lowercased, so matching against the registry list ignores case.
      allBindersEnabled || enabledLocalComponents.contains(it.name.lowercase())
    }


  fun bindLocalComponentsIfNeeded(lifetime: Lifetime, adapter: LuxComponentAdapter) {

    // When no binder is enabled at this moment, no listener is installed for this adapter.
    if (localBinders.isEmpty()) return

    LocalComponentsListener.installOn(lifetime, adapter)
  }

  /**
   * Starts listening for created or removed local components. Dies when a correspondent adapter dies.
   */
  private class LocalComponentsListener private constructor(
    val lifetime: Lifetime,
    val adapter: LuxComponentAdapter,
    rootPane: JRootPane
  ) : ContainerAdapter() {
    /**
     * All registration happens in the constructor; the instance stays reachable through the
     * container listeners it adds and the termination callback.
     */
    init {
      if (logger.isTraceEnabled) {
        logger.trace("Register local components hierarchy for $adapter")
      }
      if (paranoidLogger.isTraceEnabled) {
        paranoidLogger.trace(Throwable())
      }

      registerHierarchy(rootPane)
      lifetime.onTermination {
        if (logger.isTraceEnabled) {
          logger.trace("Local components hierarchy for $adapter unregistered")
        }
        if (paranoidLogger.isTraceEnabled) {
          paranoidLogger.trace(Throwable())
        }

        unregisterHierarchy(rootPane)
      }
    }

    /**
     * Components that are ShowingContainer are neither bound nor descended into.
     */
    private fun asSuitableJComponent(c: Component): JComponent? = (c as? JComponent)?.takeUnless { it is ShowingContainer }

    override fun componentRemoved(e: ContainerEvent) {
      asSuitableJComponent(e.child)?.let { unregisterHierarchy(it) }
    }

    override fun componentAdded(e: ContainerEvent) {
      asSuitableJComponent(e.child)?.let { registerHierarchy(it) }
    }

    private fun registerHierarchy(root: JComponent) {
      // The first enabled binder whose accept result is not DO_NOT_ACCEPT wins; accept is called
      // again on the next line to get its strategy.
      val binderEP = localBinders.firstOrNull { it.binder.accept(root, adapter) != DO_NOT_ACCEPT }
      var strategy = binderEP?.binder?.accept(root, adapter) ?: DO_NOT_ACCEPT

      if (binderEP != null) {
        bind(binderEP, root)
        // ACCEPT_SKIP_SUBTREE stops the walk here, so this component gets no container listener
        // and its children are not visited.
        if (strategy == ACCEPT_SKIP_SUBTREE) return
      }

      // Each visited component is listened to, so later child additions and removals recurse
      // through componentAdded and componentRemoved.
      root.addContainerListener(this)
      root.components.mapNotNull { asSuitableJComponent(it) }.forEach { registerHierarchy(it) }
    }

    private fun unregisterHierarchy(root: JComponent) {
      // Recurses through all current children whether or not they were bound; unbind returns early
      // where no lifetime was stored.
      unbind(root)

      root.removeContainerListener(this)
      root.components.mapNotNull { asSuitableJComponent(it) }.forEach { unregisterHierarchy(it) }
    }

    private fun bind(binderEP: LuxBackendLocalBinderEP, component: JComponent) {
      // Guards against container events that arrive after the adapter's lifetime has ended.
      if (lifetime.isNotAlive) {
        logger.error("Binding to unbound adapter")
        return
      }

      if (logger.isTraceEnabled) {
        logger.trace("Start binding local component (${binderEP.name}) $component for $adapter")
      }

      // Ends either through unbind or when the adapter's lifetime terminates, and with it the
      // adapter registration and host listeners.
      val componentIsBoundLifetime = lifetime.createNested()

      val binder = binderEP.binder
      // A null result means the binder declined this component, so nothing is registered or
      // stored.
      val info = binder.bind(componentIsBoundLifetime, component, adapter) ?: run {
        if (logger.isTraceEnabled) {
          logger.trace("Skip")
        }
        return
      }

      val id = adapter.addLocalComponent(componentIsBoundLifetime, info.model)

      // Stored under lifetimeUserDataKey so unbind can find and terminate it.
      UiUtils.putUserData(component, lifetimeUserDataKey, componentIsBoundLifetime)

      info.hostComponent?.let { hostComponent ->
        attachHostComponentToModel(componentIsBoundLifetime, hostComponent, info.model)
      }

      if (logger.isTraceEnabled) {
        logger.trace("Bound successfully. id: $id")
      }

      componentIsBoundLifetime.onTermination {
        if (logger.isTraceEnabled) {
          logger.trace("Local component $id is unbound")
        }
      }
    }

    private fun unbind(component: JComponent) {
      val componentLifetime = component.getClientProperty(lifetimeUserDataKey) as? LifetimeDefinition ?: return
      componentLifetime.terminate()
      // Cleared so a later unbind of the same component terminates nothing.
      UiUtils.putUserData(component, lifetimeUserDataKey, null)
    }

    private fun attachHostComponentToModel(boundingLifetime: Lifetime, hostComponent: Component, model: LxLocalComponent) {
      // Sends the host component bounds, relative to the adapter window, to the model
      fun updateBounds(hostComponent: Component, model: LxLocalComponent) {
        // Bounds are read inside the block passed to runOrQueueAfterLayout, not when the
        // triggering event fires.
        adapter.runOrQueueAfterLayout {
          val bounds = hostComponent.bounds
          // Example: a host at (10, 5) inside a panel at (100, 50) in the window gets location
          // (110, 55); width and height stay as in bounds.
          val relativeLocation = SwingUtilities.convertPoint(hostComponent, 0, 0, adapter.window)
          bounds.location = relativeLocation
          model.bounds.set(bounds.toLx())
        }
      }

      val componentListener = object : ComponentAdapter(), HierarchyBoundsListener, HierarchyListener {
        override fun componentResized(e: ComponentEvent?) {
          updateBounds(hostComponent, model)
        }

        override fun componentMoved(e: ComponentEvent?) {
          updateBounds(hostComponent, model)
        }

        override fun ancestorResized(e: HierarchyEvent?) {
          updateBounds(hostComponent, model)
        }

        override fun ancestorMoved(e: HierarchyEvent?) {
          updateBounds(hostComponent, model)
        }

        override fun hierarchyChanged(e: HierarchyEvent) {
          // changeFlags is a bitmask, so only events that include a showing change are handled;
          // bounds are sent only when the host is shown.
          if ((e.changeFlags and HierarchyEvent.SHOWING_CHANGED.toLong()) != 0L) {
            model.visible.set(hostComponent.isShowing)

            if (hostComponent.isShowing) {
              updateBounds(hostComponent, model)
            }
          }
        }
      }

      // Initial visibility and bounds are sent before the listeners are added; the second block
      // removes the listeners when the lifetime terminates.
      boundingLifetime.bracketIfAlive({
        model.visible.set(hostComponent.isShowing)
        updateBounds(hostComponent, model)
        hostComponent.addComponentListener(componentListener)
        hostComponent.addHierarchyBoundsListener(componentListener)
        hostComponent.addHierarchyListener(componentListener)
      }, {
        hostComponent.removeHierarchyBoundsListener(componentListener)
        hostComponent.removeComponentListener(componentListener)
        hostComponent.removeHierarchyListener(componentListener)
      })
    }

    companion object {
      fun installOn(lifetime: Lifetime, adapter: LuxComponentAdapter) {
        // Windows that are not a RootPaneContainer, or that have no root pane, get no listener.
        val container = adapter.window as? RootPaneContainer ?: return
        val rootPane = container.rootPane ?: return
        LocalComponentsListener(lifetime, adapter, rootPane)
      }
    }
  }

  /**
   * Shared by bind and unbind to store and find each component's binding lifetime.
   */
  private val lifetimeUserDataKey = Key.create<LifetimeDefinition>("lux.localComponent.lifetime")
}
