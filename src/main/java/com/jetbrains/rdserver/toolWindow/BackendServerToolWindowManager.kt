/*
 * Routes tool window operations for a backend project to the right client session. A local session
 * goes to the base ToolWindowManagerImpl. For a remote session, the extractor mode from
 * BackendToolWindowModeProvider decides between the host's windows, the session's own
 * BackendToolWindowHost, or nothing. Activate, show and hide are also recorded as a
 * BeToolWindowState in a host: the remote session's own, or the controller session's when the
 * caller is local. ActiveClientsTracker rebuilds, after a debounce, which tool window each session
 * has active and pushes that map to every host. A reference count keeps decorators of force-shown
 * windows inside a ShowingContainer, and they are re-added after hide and layout events.
 */
package com.jetbrains.rdserver.toolWindow

import com.intellij.codeWithMe.ClientId
import com.intellij.ide.ui.ShowingContainer
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.invokeLater
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.client.ClientSessionsUtil.getCurrentSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.createLifetime
import com.intellij.openapi.wm.RegisterToolWindowTask
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.ex.ToolWindowEx
import com.intellij.openapi.wm.ex.ToolWindowManagerListener
import com.intellij.openapi.wm.ex.ToolWindowManagerListener.ToolWindowManagerEventType.*
import com.intellij.openapi.wm.impl.ToolWindowManagerImpl
import com.intellij.toolWindow.InternalDecoratorImpl
import com.intellij.toolWindow.ToolWindowEventSource
import com.intellij.toolWindow.ToolWindowProperty
import com.intellij.ui.viewModel.extraction.ToolWindowExtractorMode
import com.intellij.util.ui.EDT
import com.intellij.util.ui.UIUtil
import com.intellij.util.ui.update.DebouncedUpdates
import com.jetbrains.ide.model.uiautomation.BeToolWindowState
import com.jetbrains.ide.model.uiautomation.BeToolWindowState.Active
import com.jetbrains.ide.model.uiautomation.BeToolWindowState.ActiveAndFocused
import com.jetbrains.ide.model.uiautomation.BeToolWindowState.Hidden
import com.jetbrains.rd.ide.model.RdActiveToolWindow
import com.jetbrains.rd.ide.model.RdContentTabName
import com.jetbrains.rd.platform.codeWithMe.toolWindow.ActiveToolWindowTracker
import com.jetbrains.rd.platform.codeWithMe.toolWindow.matchesTab
import com.jetbrains.rd.platform.codeWithMe.toolWindow.updateAllToolWindowTabs
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rdserver.toolWindow.BackendToolWindowHost.Companion.getAllInstances
import com.jetbrains.rdserver.unattendedHost.getControllerSessionOrNull
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
class BackendServerToolWindowManager(project: Project, coroutineScope: CoroutineScope) : ToolWindowManagerImpl(project, coroutineScope) {

  /**
   * Active tool window of the local UI, written by the ActiveToolWindowTracker built in init; each
   * change queues a debounced clients update.
   */
  private val activeToolWindow: Property<RdActiveToolWindow?> = Property(null)
  /**
   * Declared after activeToolWindow, so the inner tracker can read that property once it exists.
   */
  private val clientsTracker = ActiveClientsTracker(project, coroutineScope)
  /**
   * Number of pending forceShowing(true) calls per tool window; forceShowing removes an entry once
   * its count would drop to zero or below, and stopForcedShowing removes it whatever its count.
   */
  private val forcedShowingToolWindows = mutableMapOf<ToolWindow, Int>()
  /**
   * Looked up lazily by ensureShowing and then cached; while it is null, movedOrResized and
   * stopForcedShowing have no container to consult.
   */
  private var showingContainer: ShowingContainer? = null
  /**
   * Set only while syncProjectedStealingHostState runs its super call, so a nested call returns at
   * once.
   */
  private var processingActivation = false

  companion object {
    val logger: Logger = logger<BackendServerToolWindowManager>()
    /**
     * Casts the project's ToolWindowManager, so this throws ClassCastException if the project uses
     * another implementation.
     */
    @JvmStatic
    fun getInstance(project: Project): BackendServerToolWindowManager = ToolWindowManager.getInstance(project) as BackendServerToolWindowManager
  }

  init {
    val lifetime = this.createLifetime()

    // The default project gets no active-window tracking, so activeToolWindow stays null there.
    if (!project.isDefault) {
      // Deferred with invokeLater rather than run in the constructor; the tracker and the view are
      // set up on a later EDT turn.
      invokeLater {
        ActiveToolWindowTracker(project, activeToolWindow, lifetime).updateActiveContent()
        activeToolWindow.view(lifetime) { _, _ -> clientsTracker.updateActiveClients() }
      }
    }

    // The connection is bound to coroutineScope, so the listener lives as long as that scope.
    project.messageBus.connect(coroutineScope).subscribe(ToolWindowManagerListener.TOPIC, object : ToolWindowManagerListener {
      override fun toolWindowUnregistered(id: String, toolWindow: ToolWindow) {
        // Drops any force-showing count and detaches the decorator, so an unregistered window does
        // not stay in the showing container.
        stopForcedShowing(toolWindow)
      }
    })
  }

  internal fun updateActiveClients() {
    clientsTracker.updateActiveClients()
  }

  /**
   * Keeps sessions whose recorded active window matches the id and optional tab, then drops local
   * sessions; the result is empty when no remote client has that tab active.
   */
  fun getActiveClients(toolWindowId: String, contentName: RdContentTabName?): List<ClientProjectSession> =
    clientsTracker.activeClients.filterValues {
      it.matchesTab(toolWindowId, contentName)
    }.keys.filter { !it.isLocal }

  /**
   * Null when the tracker has no active window recorded for the session.
   */
  fun getActiveWindowId(session: ClientProjectSession): String? = clientsTracker.activeClients[session]?.toolWindowId

  override fun getActiveToolWindowId(): String? {
    // Returns null when the current ClientId has no project session.
    val session = ClientSessionsManager.getProjectSession(project, ClientId.current) ?: return null
    if (session.isLocal) return super.getActiveToolWindowId()
    if (session.isDisposed) return null
    // Prefers the host's own notion of the active window and falls back to the tracker's debounced
    // map.
    return BackendToolWindowHost.getInstance(session).getActiveToolWindowId() ?: getActiveWindowId(session)
  }

  /**
   * Always the host-side window, with no per-client routing.
   */
  fun getHostToolWindow(id: String?): ToolWindow? = super.getToolWindow(id)

  override fun getToolWindow(id: String?): ToolWindow? {
    val session = ClientSessionsManager.getProjectSession(project, ClientId.current) ?: return null
    if (session.isLocal) return super.getToolWindow(id)
    // DISABLE hides the window from this client, the per-client modes return the session's own
    // instance, and every other mode shares the host window.
    return when (getBackendToolWindowMode(id, session)) {
      ToolWindowExtractorMode.DISABLE -> null
      ToolWindowExtractorMode.FALLBACK -> super.getToolWindow(id)
      ToolWindowExtractorMode.MIRROR,
      ToolWindowExtractorMode.PROJECTOR_STEALING,
      ToolWindowExtractorMode.UNSUPPORTED -> super.getToolWindow(id)
      ToolWindowExtractorMode.PER_CLIENT,
      ToolWindowExtractorMode.PROJECTOR_INSTANCING -> BackendToolWindowHost.getInstance(session).getToolWindow(id)
    }
  }

  override fun registerToolWindow(task: RegisterToolWindowTask): ToolWindow {
    val session = getCurrentSession(project)
    if (session.isLocal) return super.registerToolWindow(task)
    return when (getBackendToolWindowMode(task.id, session)) {
      // error() throws IllegalStateException, so callers in DISABLE mode fail instead of getting a
      // window.
      ToolWindowExtractorMode.DISABLE -> error("Can't register client toolwindow ${task.id}")
      ToolWindowExtractorMode.FALLBACK -> super.registerToolWindow(task)
      ToolWindowExtractorMode.MIRROR,
      ToolWindowExtractorMode.PROJECTOR_STEALING,
      ToolWindowExtractorMode.UNSUPPORTED -> super.registerToolWindow(task)
      ToolWindowExtractorMode.PER_CLIENT,
      ToolWindowExtractorMode.PROJECTOR_INSTANCING -> BackendToolWindowHost.getInstance(session).registerClientToolWindow(task.data)
    }
  }

  /**
   * Like register, a local session returns early after the super call, so it does not go
   * through the mode dispatch below.
   */
  override fun unregisterToolWindow(id: String) {
    val session = getCurrentSession(project)
    if (session.isLocal) {
      return super.unregisterToolWindow(id)
    }
    when (getBackendToolWindowMode(id, session)) {
      ToolWindowExtractorMode.DISABLE -> error("Can't unregister client toolwindow $id")
      ToolWindowExtractorMode.FALLBACK -> super.unregisterToolWindow(id)
      ToolWindowExtractorMode.MIRROR,
      ToolWindowExtractorMode.PROJECTOR_STEALING,
      ToolWindowExtractorMode.UNSUPPORTED -> super.unregisterToolWindow(id)
      ToolWindowExtractorMode.PER_CLIENT,
      ToolWindowExtractorMode.PROJECTOR_INSTANCING -> BackendToolWindowHost.getInstance(session).unregisterToolWindow(id)
    }
  }

  override fun shouldUpdateToolWindowContent(toolWindow: ToolWindow): Boolean {
    val session = getCurrentSession(project)
    // Unlike the methods above there is no local shortcut; the mode is evaluated even for a local
    // session, and some modes add reasons to update on top of the base answer.
    return when (getBackendToolWindowMode(toolWindow.id, session)) {
      ToolWindowExtractorMode.FALLBACK -> super.shouldUpdateToolWindowContent(toolWindow)
      ToolWindowExtractorMode.MIRROR -> super.shouldUpdateToolWindowContent(toolWindow) || hasClientToolWindows(toolWindow.id)
      ToolWindowExtractorMode.PROJECTOR_STEALING -> super.shouldUpdateToolWindowContent(toolWindow) || hasClientToolWindows(toolWindow.id)
      ToolWindowExtractorMode.UNSUPPORTED -> super.shouldUpdateToolWindowContent(toolWindow) || hasClientToolWindows(toolWindow.id)
      ToolWindowExtractorMode.DISABLE -> super.shouldUpdateToolWindowContent(toolWindow)
      ToolWindowExtractorMode.PER_CLIENT -> super.shouldUpdateToolWindowContent(toolWindow) || toolWindow is BackendToolWindow
      ToolWindowExtractorMode.PROJECTOR_INSTANCING -> super.shouldUpdateToolWindowContent(toolWindow) || toolWindow is BackendToolWindow
    }
  }

  /**
   * Scans every client host and is true if any of them holds a window with this id.
   */
  private fun hasClientToolWindows(id: String) : Boolean = getAllInstances(project).any { it.getToolWindow(id) != null }

  fun isActiveToolWindow(id: String): Boolean {
    val session = getCurrentSession(project)
    if (session.isLocal) {
      return getActiveToolWindowId() == id
    }
    return when (getBackendToolWindowMode(id, session)) {
        ToolWindowExtractorMode.FALLBACK -> getActiveToolWindowId() == id
        ToolWindowExtractorMode.MIRROR,
        ToolWindowExtractorMode.PROJECTOR_STEALING,
        ToolWindowExtractorMode.UNSUPPORTED -> getActiveToolWindowId() == id ||
                                               BackendToolWindowHost.getInstance(session).getToolWindowState(id) == ActiveAndFocused
        ToolWindowExtractorMode.PER_CLIENT,
        ToolWindowExtractorMode.PROJECTOR_INSTANCING -> BackendToolWindowHost.getInstance(session).getToolWindowState(id) == ActiveAndFocused
        // A disabled window is never active for a remote client.
        ToolWindowExtractorMode.DISABLE -> false
    }
  }

  private fun getBackendToolWindowMode(id: String?, session: ClientProjectSession) =
    BackendToolWindowModeProvider.getBackendToolWindowMode(id, session)

  override fun activateToolWindow(id: String, runnable: Runnable?, autoFocusContents: Boolean, source: ToolWindowEventSource?) {
    val session = getCurrentSession(project)
    // Only the owner session with a window registered on the host really activates it; other
    // sessions just have their state recorded below.
    return when (session.isOwner && super.isToolWindowRegistered(id)) {
      true -> super.activateToolWindow(id, runnable, autoFocusContents, source)
      false -> {}
    }.also {
      // Runs after either branch, so the recorded state becomes ActiveAndFocused whatever it was
      // before.
      updateBackendToolwindowState(id, session) { ActiveAndFocused }
      when (runnable) {
        null -> {}
        else -> when(session.isOwner) {
          true -> {}
          // For a non-owner session the runnable is queued on the EDT and expires when the project
          // is disposed.
          false -> ApplicationManager.getApplication().invokeLater(runnable, project.disposed)
        }
      }
    }
  }

  override fun showToolWindow(id: String) {
    val session = getCurrentSession(project)
    when (session.isLocal) {
      true -> super.showToolWindow(id)
      false -> {}
    }.also {
      // Showing only promotes Hidden to Active; a window that is ActiveAndFocused keeps that
      // state.
      updateBackendToolwindowState(id, session) { if (it == Hidden) Active else it }
    }
  }

  override fun hideToolWindow(id: String, hideSide: Boolean, moveFocus: Boolean, removeFromStripe: Boolean, source: ToolWindowEventSource?) {
    val session = getCurrentSession(project)
    when (session.isLocal) {
      true -> super.hideToolWindow(id, hideSide, moveFocus, removeFromStripe, source)
      false -> {}
    }.also {
      updateBackendToolwindowState(id, session) { Hidden }
    }
  }

  /**
   * Applies the given state of a projector-stealing tool window to the host tool window.
   */
  internal fun syncProjectedStealingHostState(toolWindow: ToolWindowEx, state: BeToolWindowState) {
    // guards against re-entrance
    if (processingActivation) return
    // The flag is set before the super call and cleared in finally, so an exception cannot leave
    // later syncs blocked.
    processingActivation = true
    try {
      return when (state) {
        // Hides without hiding the side or removing the stripe button, and lets focus move.
        Hidden -> super.hideToolWindow(toolWindow.id, false, true, false, null)
        Active -> super.showToolWindow(toolWindow.id)
        // Activates without focusing contents and without a runnable.
        ActiveAndFocused -> super.activateToolWindow(toolWindow.id, null, false, null)
      }
    } finally {
      processingActivation = false
    }
  }

  private fun updateBackendToolwindowState(id: String, session: ClientProjectSession, stateMap: (BeToolWindowState) -> BeToolWindowState) {
    val s = when (session.isLocal) {
      // A local caller records into the controller session's host; with no controller session
      // nothing is recorded.
      true -> getControllerSessionOrNull(project) ?: return
      false -> session
    }
    // DISABLE and FALLBACK keep no client-side state, so nothing is written for them.
    when (getBackendToolWindowMode(id, s)) {
      ToolWindowExtractorMode.DISABLE -> return
      ToolWindowExtractorMode.FALLBACK -> return
      ToolWindowExtractorMode.MIRROR,
      ToolWindowExtractorMode.PROJECTOR_STEALING,
      ToolWindowExtractorMode.UNSUPPORTED,
      ToolWindowExtractorMode.PER_CLIENT,
      ToolWindowExtractorMode.PROJECTOR_INSTANCING -> {
        val hostSide = BackendToolWindowHost.getInstance(s)
        val oldState = hostSide.getToolWindowState(id)
        // Read-modify-write, for example: show on a Hidden window reads Hidden and stores Active.
        hostSide.setToolWindowState(id, stateMap(oldState))
      }
    }
  }

  override fun toolWindowPropertyChanged(toolWindow: ToolWindow, property: ToolWindowProperty) {
    // Changes to a per-client window go only to its own session host and skip the base manager.
    if (toolWindow is BackendToolWindow) {
      BackendToolWindowHost.getInstance(toolWindow.session).updateToolWindow(toolWindow)
    }
    else {
      super.toolWindowPropertyChanged(toolWindow, property)
      // Host windows get the base handling, then are pushed to each host whose mode for this id is
      // mirror-like.
      getAllInstances(project).filter { getBackendToolWindowMode(toolWindow.id, it.session).isMirrorLike() }.forEach { it.updateToolWindow(toolWindow) }
    }
  }

  override fun movedOrResized(source: InternalDecoratorImpl) {
    // decorators attached to the showing container are skipped
    if (showingContainer?.isAttached(source) == true) return
    return super.movedOrResized(source)
  }

  override fun fireStateChanged(changeType: ToolWindowManagerListener.ToolWindowManagerEventType, toolWindow: ToolWindow?) {
    // Listeners are notified first, and force-shown decorators are re-added afterwards.
    super.fireStateChanged(changeType, toolWindow)
    ensureShowingIfNeeded(changeType, toolWindow)
  }

  override fun isEditorComponentActive(): Boolean {
    val session = getCurrentSession(project)
    return when (session.isLocal) {
      true -> super.isEditorComponentActive()
      // A remote session counts its editor as active exactly when its host reports no active tool
      // window.
      false -> BackendToolWindowHost.getInstance(session).active == null
    }
  }

  // keeps force-shown tool windows in the showing container after state changes
  private fun ensureShowingIfNeeded(
    changeType: ToolWindowManagerListener.ToolWindowManagerEventType,
    toolWindow: ToolWindow?
  ) {
    if (logger.isDebugEnabled) {
      logger.debug("Updating showing status on ${changeType} event for tool window ${toolWindow?.id}")
    }

    return when (changeType) {
      // Re-ensures the affected window, or every force-shown window when no window is given.
      HideToolWindow, SetLayout, ToolWindowUnavailable -> {
        forcedShowingToolWindows.keys.filter { toolWindow == null || it == toolWindow }.forEach { ensureShowing(it) }
      }
      ActivateToolWindow, ShowToolWindow -> {
        // Re-ensures every force-shown window, not just the one shown or activated.
        forcedShowingToolWindows.keys.forEach { ensureShowing(it) }
      }
      // The when is a returned expression, so it must cover every event type; a new type needs its
      // own branch here.
      RegisterToolWindow -> { }
      SetToolWindowAutoHide -> { }
      SetToolWindowType -> { }
      SetContentUiType -> { }
      SetSideTool -> { }
      SetSideToolAndAnchor -> { }
      SetToolWindowAnchor -> { }
      UnregisterToolWindow -> { }
      SetShowStripeButton -> { }
      ToolWindowAvailable -> { }
      MovedOrResized -> { }
      MoreButtonUpdated -> { }
      ShowNames -> { }
      SetVisibleOnLargeStripe -> { }
      SideCustomWidth -> { }
    }
  }

  private fun ensureShowing(toolWindow: ToolWindow) {
    toolWindow.contentManager
    val component = (toolWindow as ToolWindowEx).getDecorator()
    // A decorator that is already showing is left alone.
    if (!component.isShowing) {
      // A decorator that has a parent but is not showing is not moved; the error lists each
      // parent's class and toString.
      if (component.parent != null) {
        val parentChain = UIUtil.uiParents(component, true).map { "${it::class.simpleName}($it)" }.joinToString("\n")
        logger.error("Tool window decorator is already installed in components hierarchy: $toolWindow (${toolWindow.id}, ${toolWindow.internalType}), parent chain:\n$parentChain")
        return
      }
      (showingContainer ?: ShowingContainer.getInstance(project).also { showingContainer = it })?.add(component)
        ?: logger.warn("Couldn't obtain ShowingContainer instance for $project")
    }
  }

  private fun stopForcedShowing(toolWindow: ToolWindow) {
    // The decorator is removed only if the window had an entry.
    if (forcedShowingToolWindows.remove(toolWindow) != null) {
      showingContainer?.remove((toolWindow as ToolWindowEx).getDecorator())
    }
  }

  fun forceShowing(toolWindow: ToolWindow, enabled: Boolean) {
    // Must run on the EDT, because the count map is not synchronized.
    EDT.assertIsEdt()
    val count = forcedShowingToolWindows[toolWindow]
    // Example: true with no entry shows the window and stores 1; a second true stores 2; false
    // stores 1; another false sees 1, stops showing and removes the entry.
    if (enabled == true) {
      if (count == null) {
        ensureShowing(toolWindow)
      }
    } else {
      if (count == 1) {
        stopForcedShowing(toolWindow)
      }
    }
    ((count ?: 0) + (if (enabled) +1 else -1)).let {
      if (it > 0) forcedShowingToolWindows[toolWindow] = it
      else forcedShowingToolWindows.remove(toolWindow)
    }
  }

  @Suppress("DEPRECATION")
  inner class ActiveClientsTracker(private val project: Project, coroutineScope: CoroutineScope) {
    /**
     * Maps each session to its active tool window, and only sessions that have one; on change it
     * is replaced wholesale.
     */
    val activeClients = mutableMapOf<ClientProjectSession, RdActiveToolWindow>()

    /**
     * Update requests are debounced by 500 ms, and the recompute runs on the EDT.
     */
    private val updateQueue = DebouncedUpdates.forScope(coroutineScope, "ActiveClientsTracker", 500.milliseconds).
    withContext(Dispatchers.EDT).
    runLatest {
      doUpdateActiveClients()
    }

    private fun doUpdateActiveClients() {
      val result = mutableMapOf<ClientProjectSession, RdActiveToolWindow>()
      // first() throws NoSuchElementException if the project has no local session; the local entry
      // is the local UI's active window.
      result.putNotNull(ClientSessionsUtil.sessions(project, ClientKind.LOCAL).first(), activeToolWindow.value)
      getAllInstances(project).forEach { result.putNotNull(it.session, it.active) }
      // Map equality compares the entries, so hosts and tabs are updated only when some session's
      // active window really changed.
      if (activeClients != result) {
        activeClients.clear()
        activeClients.putAll(result)
        // Every host receives the same full map, including the local session's entry.
        getAllInstances(project).forEach { it.setActiveClients(result) }
        updateAllToolWindowTabs(project)
      }
    }

    private fun <K: Any, V: Any> MutableMap<K, V>.putNotNull(key: K, value: V?) {
      // Null values are skipped, so a session with no active window is absent rather than mapped
      // to null.
      if (value != null) put(key, value)
    }

    fun updateActiveClients() {
      // The Unit payload only triggers a recompute; the data is read fresh when it runs.
      updateQueue.queue(Unit)
    }
  }

}
