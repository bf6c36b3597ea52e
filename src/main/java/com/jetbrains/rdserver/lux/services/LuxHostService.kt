/*
 * Moves backend Swing components into separate host windows whose adapters are bound to the
 * controller connection, so the frontend can show them in place of the backend UI. luxifyComponent
 * takes the component out of its parent and leaves a placeholder there, wraps the component in a
 * host dialog or window, and binds that window's adapter if a controller connection is attached.
 * Adapters are looked up by id and by window through register. attachConnection binds every
 * adapter that was created before a controller connected. Lifetimes handle cleanup: when one ends,
 * the host window is disposed and the component goes back to its original parent. UI settings and
 * look-and-feel changes refresh the Swing UI of every live adapter window under the controller's
 * client id.
 */
package com.jetbrains.rdserver.lux.services

import com.intellij.codeWithMe.ClientId
import com.intellij.ide.ui.LafManagerListener
import com.intellij.ide.ui.UISettingsListener
import com.intellij.ide.ui.WindowFocusFrontendService
import com.intellij.idea.AppMode
import com.intellij.openapi.MnemonicHelper
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.application.impl.LaterInvocator
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.impl.view.FontLayoutService
import com.intellij.openapi.wm.IdeFrame
import com.intellij.openapi.wm.ex.WindowManagerEx
import com.intellij.openapi.wm.impl.IdeFrameImpl
import com.intellij.openapi.wm.impl.welcomeScreen.WelcomeFrame
import com.intellij.ui.components.JBLabel
import com.intellij.util.IJSwingUtilities
import com.intellij.util.containers.ContainerUtil
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import com.intellij.util.ui.components.BorderLayoutPanel
import com.jetbrains.rd.ide.model.LuxLayoutSource
import com.jetbrains.rd.ide.model.LxIdeFrameRef
import com.jetbrains.rd.ide.model.LxLuxWindowRef
import com.jetbrains.rd.ide.model.LxNonLuxWindowRef
import com.jetbrains.rd.ide.model.LxWindowRef
import com.jetbrains.rd.platform.codeWithMe.lux.LuxImageCache
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.platform.util.subscribe
import com.jetbrains.rd.ui.bindable.showingProperty
import com.jetbrains.rd.util.addUnique
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rdserver.SplitBackendBundle
import com.jetbrains.rdserver.lux.adapter.LuxComponentAdapter
import com.jetbrains.rdserver.lux.adapter.LuxFrameAdapter
import com.jetbrains.rdserver.lux.adapter.LuxPanelAdapter
import com.jetbrains.rdserver.lux.awt.LuxHostPanelDialog
import com.jetbrains.rdserver.lux.awt.LuxHostPanelWindow
import com.jetbrains.rdserver.lux.awt.LuxWindowWithAdapter
import com.jetbrains.rdserver.lux.util.RenderingContext
import java.awt.Component
import java.awt.Container
import java.awt.Dialog
import java.awt.Frame
import java.awt.Window
import java.awt.event.HierarchyListener
import javax.swing.JComponent
import javax.swing.JFrame
import javax.swing.RootPaneContainer
import javax.swing.SwingConstants
import javax.swing.SwingUtilities
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Brings native controls from the backend to the frontend.
 */
@Service
class LuxHostService : LifetimedService() {

  companion object {
    private val logger = Logger.getInstance(LuxHostService::class.java)
    /**
     * Separate logger category; when its trace level is on, a Throwable is logged so the full call
     * stack of luxifying and failed binds is recorded.
     */
    private val paranoidLogger = Logger.getInstance("paranoid#${LuxHostService::class.java.name}")

    @JvmStatic
    fun getInstance(): LuxHostService {
      return service()
    }
  }

  /**
   * Nothing in this class clears this flag once it is set, so every later attachConnection asks
   * WelcomeFrame again to show itself if no project is open.
   */
  private var welcomeFramePostponed = false

  /**
   * Next id handed out by register; it only grows, so the first adapter gets 0, the second 1, and
   * ids are not reused.
   */
  private var componentCounter = 0

  /**
   * Filled by register with addUnique under the registration lifetime, keyed by the id that
   * register returns.
   */
  private val adapters = HashMap<Int, LuxComponentAdapter>()
  private val windowToAdapter = HashMap<Window, LuxComponentAdapter>()

  internal val imageCache = LuxImageCache.Backend()

  /**
   * A weak set, so a window marked by doNotLuxifyWindow does not stay reachable only through this
   * set.
   */
  private val ignoredWindows: MutableSet<Window> = ContainerUtil.createWeakSet()

  init {
    // this replaces the default implementation of FontLayoutService with a remote dev one, hence the need to refresh all editors
    if (AppMode.isRemoteDevHost()) {
      // The remote-dev font layout wraps the current instance. Editors laid out with the old
      // service are refreshed later on the EDT, with any modality so an open modal dialog does not
      // hold the refresh back.
      FontLayoutService.setInstanceInternal(LuxFontLayoutService(FontLayoutService.getInstance()))
      val editorFactory = EditorFactory.getInstance()
      ApplicationManager.getApplication().invokeLater({ editorFactory.refreshAllEditors() }, ModalityState.any())
    }

    if (logger.isTraceEnabled) {
      logger.trace("INIT")
    }
    // Both subscriptions live as long as the service lifetime. Each one triggers a full UI refresh
    // of the luxified windows.
    ApplicationManager.getApplication().messageBus.subscribe(lifetime, UISettingsListener.TOPIC, UISettingsListener {
      updateUIForLuxComponents()
    })
    ApplicationManager.getApplication().messageBus.subscribe(lifetime, LafManagerListener.TOPIC, LafManagerListener {
      updateUIForLuxComponents()
    })
    imageCache.onItemsRemoved { items ->
      serviceLifetime.coroutineScope.launch(Dispatchers.EDT + ModalityState.any().asContextElement()) {
        LuxHostConnection.getAllInstances().forEach {
          it.removeItemsFromCache(items)
        }
      }
    }
  }

  /**
   * Disables the showing of the Welcome Frame or Dialog until [showWelcomeFrameIfPostponed] is called.
   *
   * Once the first connection is attached, the Welcome Screen will be shown.
   */
  fun postponeWelcomeFrameShowing() {
    if (logger.isTraceEnabled) {
      logger.trace("Postpone welcome frame")
    }
    welcomeFramePostponed = true
  }

  internal fun showWelcomeFrameIfPostponed() {
    // Does nothing unless postponeWelcomeFrameShowing was called first.
    if (welcomeFramePostponed) {
      if (logger.isTraceEnabled) {
        logger.trace("Show postponed welcome frame")
      }
      WelcomeFrame.showIfNoProjectOpened()
    }
  }

  internal val lifetime
    get() = serviceLifetime

  internal fun attachConnection(connection: LuxHostConnection) {
    // Only the controller connection is accepted. Any other connection is logged as an error and
    // ignored, and nothing is bound for it.
    if (!connection.isControllerConnection()) {
      logger.error("Lux can not work only with single controller connection")
      return
    }

    showWelcomeFrameIfPostponed()

    if (logger.isTraceEnabled) {
      logger.trace("Attaching connection $connection")
    }
    // Binds adapters that were registered while no controller was attached. bindIfPossible still
    // checks shouldBindAdapter and whether the connection is attached.
    adapters.values.forEach { bindIfPossible(it) }
  }

  private fun updateUIForLuxComponents() {
    // UI can only be effectively changed from controller so skip if there's no controller
    val connection = LuxHostConnection.getControllerInstance()
    if (connection == null) {
      if (logger.isTraceEnabled) {
        logger.trace("No controller, skipping update component tree")
      }
      return
    }

    if (logger.isTraceEnabled) {
      logger.trace("Update UI for LUX")
    }
    ClientId.withExplicitClientId(connection.session.clientId) {
      // NB! copy-list because update component tree can remove components and thus modify adapters map
      val adaptersToUpdate = adapters.values.toList()
      for (adapter in adaptersToUpdate) {
        // An adapter can still be in the map after its lifetime has ended, or be removed by an
        // earlier iteration's UI update. Such adapters are skipped.
        if (!adapter.lifetime.isAlive) continue

        IJSwingUtilities.updateComponentTreeUI(adapter.window)
      }
    }
  }

  /**
   * Returns false for IdeFrameImpl windows and for windows passed to doNotLuxifyWindow, so
   * bindIfPossible and attachConnection leave these windows unbound.
   */
  private fun shouldBindAdapter(adapter: LuxComponentAdapter): Boolean {
    val window = adapter.window
    // IDE frame will be updated, when we are connected, so there is no need to show something
    // extra.
    return window !is IdeFrameImpl && !ignoredWindows.contains(window)
  }

  /**
   * Only affects later binding checks. An adapter that is already bound is not unbound here.
   */
  fun doNotLuxifyWindow(window: Window) {
    if (logger.isTraceEnabled) {
      logger.trace("Forbid luxifying for window $window")
    }
    ignoredWindows += window
  }

  internal fun luxifyComponent(lifetime: Lifetime,
                               component: Component,
                               fosterParent: Component? = null,
                               explicitOwner: Window? = null,
                               trackVisibility: Boolean = false,
                               useDialogHost: Boolean = true,
                               layoutSource: LuxLayoutSource = LuxLayoutSource.Frontend,
                               focusableOnFrontend: Boolean = true,
                               preRenderInfo: RenderingContext? = null
  ): LuxPanelAdapter {
    // An expired lifetime is only logged. The method still builds the host window.
    if (lifetime.isNotAlive) {
      logger.error("Try to luxify component with expired lifetime!")
    }
    if (logger.isTraceEnabled) {
      logger.trace("Luxifying component $component")
    }
    if (paranoidLogger.isTraceEnabled) {
      paranoidLogger.trace(Throwable())
    }
    // If the component has no parent, no placeholder is inserted and no owning window is looked
    // up, so visibility tracking cannot apply later either.
    val realParent = component.parent
    val substitute : Component? = if (realParent != null) substituteComponent(lifetime, component) else null
    MnemonicHelper.init(component)
    val componentWindow = if (realParent != null) SwingUtilities.windowForComponent(realParent) else null

    logger.assertTrue(componentWindow !is LuxWindowWithAdapter, "Component was already luxified")
    // explicit owner, then the component's own window, then the topmost modal dialog
    val parentWindow = explicitOwner ?: componentWindow ?: LaterInvocator.getCurrentModalEntities().filterIsInstance<Dialog>().lastOrNull()

    // A dialog host needs a Frame or Dialog owner, so any other kind of window, or null, is
    // replaced with a visible IDE frame. A window host accepts any window and falls back only when
    // there is none.
    val hostWindow = if (useDialogHost) {
      val hostWindowParent = when (parentWindow) {
        is Frame, is Dialog -> parentWindow
        else -> fallbackParentWindow()
      }
      LuxHostPanelDialog(lifetime, hostWindowParent, component, realParent, layoutSource, focusableOnFrontend)
    } else {
      val hostWindowParent = parentWindow ?: fallbackParentWindow()
      LuxHostPanelWindow(lifetime, hostWindowParent, component, realParent, layoutSource, focusableOnFrontend)
    }

    if (logger.isTraceEnabled) {
      logger.trace("Created $hostWindow\n provided owner:${explicitOwner}\n used owner:${(hostWindow as Component).parent}")
    }

    val adapter = hostWindow.adapter
    // pack lays the host window out before the adapter records its initial size preferences.
    hostWindow.pack()
    adapter.setInitialSizePreferences()

    bindIfPossible(adapter)

    val actualFosterParent = fosterParent ?: realParent
    // Unless a foster parent is given explicitly, the host window is linked back to the
    // component's original parent.
    UIUtil.setFosterParent(hostWindow, actualFosterParent)

    lifetime.onTerminationIfAlive {
      if (logger.isTraceEnabled) {
        logger.trace("Dispose host window $hostWindow for component $component")
      }
      UIUtil.setFosterParent(hostWindow, null)
      hostWindow.dispose()

      // a component that had no parent of its own is detached from the disposed host window
      if (realParent == null && SwingUtilities.isDescendingFrom(component, hostWindow)) {
        component.parent.remove(component)
      }
    }

    // Only possible when a placeholder exists. The host's content pane is then shown or hidden as
    // the placeholder becomes showing or not showing in the original hierarchy.
    if (trackVisibility && substitute !=null) {
      showingProperty(substitute).advise(lifetime) { v ->
        if (logger.isTraceEnabled) {
          logger.trace("Marking $component as ${if (!v) "not" else ""} showing")
        }
        hostWindow.contentPane.isVisible = v
      }
    }

    if (preRenderInfo != null) {
      adapter.preConfigure(preRenderInfo)
    }

    return adapter
  }

  /**
   * May return null when no frame is visible. The host windows then get a null owner.
   */
  private fun fallbackParentWindow(): JFrame? = WindowManagerEx.getInstanceEx().findVisibleFrame()

  /**
   * Returns placeholder component that should be added to [component]'s place in Swing hierarchy.
   */
  private fun substituteComponent(lifetime: Lifetime, component: Component): Component {
    val placeholderComponent = generatePlaceholder(component)
    val realParent = component.parent
    // Use a synthetic parent here, as the component may get re-attached to another parent. See LuxContentPaneWrapper
    var syntheticParent: Container? = null
    // Records only the first parent the component gets after it is taken out, which is the one the
    // host window gives it. Later re-attachments do not overwrite it.
    val hierarchyListener = HierarchyListener {
      if (syntheticParent == null) {
        syntheticParent = component.getParent()
      }
    }
    // The first block runs now, if the lifetime is alive. The second block runs when the lifetime
    // terminates and undoes it under the local client id.
    lifetime.bracketIfAlive({
      if (logger.isTraceEnabled) {
        logger.trace("Substituting parent $component")
      }
      (component as? JComponent)?.putClientProperty("BE_CONTROLS_SUBSTITUTED_MARKER", true)
      placeholderComponent.putClientProperty("BE_CONTROLS_SUBSTITUTED_MARKER", true)
      realParent.remove(component)
      realParent.add(placeholderComponent)
      component.addHierarchyListener(hierarchyListener)
    }, {
      ClientId.withExplicitClientId(ClientId.localId) {
        if (logger.isTraceEnabled) {
          logger.trace("Returning parent to component $component")
        }
        component.removeHierarchyListener(hierarchyListener)
        // The component is removed only from the parent that the host gave it. If it was moved
        // somewhere else, it is left there.
        if (component.parent === syntheticParent) {
          component.parent?.remove(component)
        }
        else {
          if (logger.isTraceEnabled) {
            logger.trace("Component was re-attached to ${component.parent}, see exception from LuxContentPaneWrapper")
          }
        }
        // Swaps back only when the placeholder is still in the original parent, and adds the
        // component only if it ended up with no parent. For example, a component whose original
        // parent dropped the placeholder is not re-added.
        if (placeholderComponent.parent == realParent) {
          realParent.remove(placeholderComponent)
          if (component.parent == null) {
            realParent.add(component)
          }
        }
        else {
          if (logger.isTraceEnabled) {
            logger.trace("Component's original parent has removed the placeholder, not re-attaching component to it")
          }
        }
        (component as? JComponent)?.putClientProperty("BE_CONTROLS_SUBSTITUTED_MARKER", null)
        placeholderComponent.putClientProperty("BE_CONTROLS_SUBSTITUTED_MARKER", null)
      }
    })
    return placeholderComponent
  }

  /**
   * The placeholder copies the component's bounds and background, so it fills the same area in the
   * original parent until the next layout.
   */
  private fun generatePlaceholder(component: Component): JComponent {
    val label = JBLabel(SplitBackendBundle.message("lux.component.is.projected.label")).apply {
      horizontalAlignment = SwingConstants.CENTER
    }
    return JBUI.Panels.simplePanel(label).apply {
      bounds = component.bounds
      background = component.background
    }
  }

  internal fun register(lifetime: Lifetime, adapter: LuxComponentAdapter): Int {
    // Post-increment: the id returned is the counter's value before the increment.
    val id = componentCounter++
    adapters.addUnique(lifetime, id, adapter)
    windowToAdapter.addUnique(lifetime, adapter.window, adapter)
    return id
  }

  internal fun bindIfPossible(adapter: LuxComponentAdapter) {
    if (!shouldBindAdapter(adapter)) return

    val controllerConnection = LuxHostConnection.getControllerInstance()
    // When the controller is absent or not attached, the adapter stays unbound until
    // attachConnection binds it later.
    if (controllerConnection == null || !controllerConnection.attached) {
      if (logger.isTraceEnabled) {
        logger.trace("Can not bind $adapter, because controller is not connected " +
                     "(connection is ${if (controllerConnection == null) "null" else "not attached"})")
      }
      if (paranoidLogger.isTraceEnabled) {
        paranoidLogger.trace(Throwable())
      }
      return
    }

    adapter.bindTo(controllerConnection)
  }

  internal fun getAdapterByWindow(window: Window?): LuxComponentAdapter? {
    return windowToAdapter[window]
  }

  internal fun wrapWindowToLxRef(window: Window?): LxWindowRef? {
    val adapter = windowToAdapter[window]
    // The order of the checks decides the result. Frontend focus overrides everything. A Frame
    // gets LxNonLuxWindowRef even if it has an adapter. So only a non-Frame window, such as a
    // luxified dialog, yields LxLuxWindowRef with its luxId.
    return when {
      WindowFocusFrontendService.getInstance().isFrontendFocused -> LxNonLuxWindowRef()
      window == null -> null
      window is IdeFrame -> LxIdeFrameRef()
      window is Frame -> LxNonLuxWindowRef()
      adapter != null -> LxLuxWindowRef(adapter.luxId)
      else -> LxNonLuxWindowRef()
    }
  }

  fun getWindow(id: Int): Window? {
    // Null for an id that was never registered or whose registration lifetime has ended.
    val adapter = adapters[id]
    return adapter?.window
  }
  
  internal fun getMainWindow(): LuxFrameAdapter? {
    // HashMap iteration order is unspecified, so if several adapters qualify, there is no fixed
    // rule for which one is returned.
    return adapters.values.filterIsInstance<LuxFrameAdapter>().firstOrNull { it.window is IdeFrameImpl }
  }
}
