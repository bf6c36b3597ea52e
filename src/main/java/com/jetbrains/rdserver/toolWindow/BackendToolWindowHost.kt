/*
 * Mirrors the backend's tool windows for one remote client project session into the protocol tool
 * window model, and carries changes in both directions. After construction, registration is queued
 * for the EDT. Host tool windows in mirror-like or unsupported modes are wrapped from the host
 * manager, while per-client extensions get their own BackendToolWindow. Each registered id gets an
 * entry in idToEntry that pairs the model with its ToolWindowEx and a content-to-tab map.
 * Listeners on either side funnel into syncContents or syncSelectedContent, and the
 * processingContentChange flag keeps an update made in one direction from echoing back. Top-level
 * helpers at the end build tabs, follow label and occurrence-navigator changes, and diff viewable
 * maps.
 */
package com.jetbrains.rdserver.toolWindow

import com.intellij.codeWithMe.ClientId
import com.intellij.ide.actions.OccurenceNavigatorFinder
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.invokeLater
import com.intellij.openapi.application.runInEdt
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.extensions.ExtensionPointListener
import com.intellij.openapi.extensions.PluginDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.rd.defineNestedLifetime
import com.intellij.openapi.util.NlsSafe
import com.intellij.openapi.wm.RegisterToolWindowTaskData
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowAnchor
import com.intellij.openapi.wm.ToolWindowEP
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.ex.ToolWindowEx
import com.intellij.openapi.wm.ex.ToolWindowManagerListener
import com.intellij.toolWindow.findIconFromBean
import com.intellij.toolWindow.getStripeTitleSupplier
import com.intellij.ui.content.Content
import com.intellij.ui.content.ContentManagerEvent
import com.intellij.ui.content.ContentManagerListener
import com.intellij.ui.content.impl.ContentImpl
import com.intellij.ui.viewModel.extraction.ToolWindowExtractorMode
import com.intellij.ui.viewModel.extraction.ToolWindowViewModelExtractor
import com.intellij.ui.viewModel.extraction.ToolWindowViewModelListener
import com.intellij.util.application
import com.intellij.util.concurrency.ThreadingAssertions
import com.jetbrains.ide.model.uiautomation.BeAbstractText
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeEmptyText
import com.jetbrains.ide.model.uiautomation.BeTab
import com.jetbrains.ide.model.uiautomation.BeToolWindow
import com.jetbrains.ide.model.uiautomation.BeToolWindowState
import com.jetbrains.rd.ide.model.BeIdeaToolWindow
import com.jetbrains.rd.ide.model.RdActiveToolWindow
import com.jetbrains.rd.ide.model.RdToolWindowAccessLevel
import com.jetbrains.rd.ide.model.toolWindowModel
import com.jetbrains.rd.ide.toolWindows.toModelAnchor
import com.jetbrains.rd.platform.codeWithMe.permissions.RunAccessLevel
import com.jetbrains.rd.platform.codeWithMe.permissions.ToolWindowAccessLevel
import com.jetbrains.rd.platform.getRdProjectId
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.ui.bedsl.dsl.label
import com.jetbrains.rd.ui.bedsl.dsl.setText
import com.jetbrains.rd.ui.bedsl.dsl.tab
import com.jetbrains.rd.ui.bedsl.dsl.tabbedControl
import com.jetbrains.rd.ui.icons.toModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.SequentialLifetimes
import com.jetbrains.rd.util.lifetime.defineIntersection
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rd.util.reactive.AddRemove
import com.jetbrains.rd.util.reactive.IMutablePropertyBase
import com.jetbrains.rd.util.reactive.IMutableViewableMap
import com.jetbrains.rd.util.reactive.adviseUntil
import com.jetbrains.rd.util.reactive.valueOrDefault
import com.jetbrains.rdserver.core.getProtocolModel
import com.jetbrains.rdserver.lux.util.RenderingContext
import com.jetbrains.rdserver.permissions.ClientPermissionListener
import com.jetbrains.rdserver.permissions.ClientPermissionManager
import com.jetbrains.rdserver.permissions.PermissionInteractionManager
import com.jetbrains.rdserver.permissions.PermissionModel
import com.jetbrains.rdserver.toRichText
import com.jetbrains.rdserver.ui.converters.TrackOptions
import com.jetbrains.rdserver.ui.converters.toBeModel
import java.beans.PropertyChangeListener
import javax.swing.Icon
import javax.swing.JComponent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Keeps the tool window models of a single client project session and synchronizes
 * tool window state and contents with the remote client.
 */
class BackendToolWindowHost(
  val session: ClientProjectSession,
  val scope: CoroutineScope
) : LifetimedService() {
  companion object {
    /**
     * Fails with error rather than returning null when the session has no such service.
     */
    fun getInstance(session: ClientProjectSession): BackendToolWindowHost =
      session.getService(BackendToolWindowHost::class.java) ?:
      error("Can't find service for $session")

    /**
     * Only ClientKind.REMOTE sessions are requested, so hosts of local sessions are not returned.
     */
    fun getAllInstances(project: Project): List<BackendToolWindowHost> =
      project.getServices(BackendToolWindowHost::class.java, ClientKind.REMOTE)
  }

  private val project
    get() = session.project

  private val toolWindowManager
    get() = BackendServerToolWindowManager.getInstance(project)

  /**
   * These getters are re-evaluated on every access, so each call reads the session's current
   * project, manager and protocol model.
   */
  private val toolWindowsModel
    get() = session.getProtocolModel().toolWindowModel

  /**
   * Keyed by tool window id. Entries are added only by registerWindowModel, which rejects a
   * duplicate id. They are removed by unregisterToolWindow, or destroyed and cleared when the
   * service lifetime ends.
   */
  private val idToEntry = mutableMapOf<String, RemoteToolWindowEntry>()

  /**
   * A flag set while synchronizing state of tool window and its contents between the backend and the frontend.
   * It is used to prevent events from being processed recursively.
   */
  private var processingContentChange: Boolean = false

  init {
    // Registration is deferred to the EDT
    invokeLater {
      // The service can be disposed before the queued runnable runs, and then nothing is
      // registered against the terminated lifetime.
      if (serviceLifetime.isNotAlive) {
        return@invokeLater
      }
      // In a headless environment nothing is registered, so idToEntry stays empty and every lookup
      // by id returns early.
      if (application.isHeadlessEnvironment) {
        return@invokeLater
      }

      registerFactories(serviceLifetime)
      registerListeners(serviceLifetime)
    }

    // The cleanup is attached only if the lifetime is still alive. Each entry is destroyed before
    // the map is cleared.
    serviceLifetime.onTerminationIfAlive {
      idToEntry.values.forEach {
        it.destroy()
      }
      idToEntry.clear()
    }
  }

  private fun registerFactories(lifetime: Lifetime) {
    project.messageBus
      .connect(lifetime.createNestedDisposable())
      .subscribe(ToolWindowManagerListener.TOPIC, object : ToolWindowManagerListener {
        // Host windows registered later are mirrored only in mirror-like or unsupported modes. A
        // non-modal modality state holds the registration back while a modal dialog is open.
        override fun toolWindowsRegistered(ids: List<String>, toolWindowManager: ToolWindowManager) {
          ids.forEach { id ->
            if (getBackendToolWindowMode(id).let { it.isMirrorLike || it.isUnsupported }) {
              runInEdt(modalityState = ModalityState.nonModal()) {
                registerLazyHostToolWindow(id)
              }
            }
          }
        }

        // Refreshes every id the manager knows. updateToolWindowProperties returns early for ids
        // without an entry, so windows this host never registered are skipped.
        override fun stateChanged(toolWindowManager: ToolWindowManager) {
          toolWindowManager.toolWindowIds.forEach {
            toolWindowManager.getToolWindow(it)?.let { toolWindow ->
              updateToolWindowProperties(toolWindow)
            }
          }
        }

        override fun toolWindowUnregistered(id: String, toolWindow: ToolWindow) {
          // Uses the same mode test as registration, so only ids that this path could have
          // registered are removed.
          if (getBackendToolWindowMode(id).let { it.isMirrorLike || it.isUnsupported }) {
            unregisterToolWindow(id)
          }
        }
      })

    // The listener above only sees later registrations, so host windows that already exist are
    // registered here directly.
    toolWindowManager.toolWindowIds.forEach {
      if (getBackendToolWindowMode(it).let { mode -> mode.isMirrorLike || mode.isUnsupported }) {
        registerLazyHostToolWindow(it)
      }
    }

    // The true argument also calls extensionAdded for extensions that are already loaded, so
    // per-client windows present at startup take the same path.
    ToolWindowEP.EP_NAME.point.addExtensionPointListener(object : ExtensionPointListener<ToolWindowEP> {
      override fun extensionAdded(extension: ToolWindowEP, pluginDescriptor: PluginDescriptor) {
        if (getBackendToolWindowMode(extension.id).isPerClientLike) {
          // registerLazyClientToolWindow suspends while it checks applicability, so it is launched
          // in the service scope on the EDT dispatcher.
          scope.launch(Dispatchers.EDT) {
            registerLazyClientToolWindow(extension)
          }
        }
      }

      override fun extensionRemoved(extension: ToolWindowEP, pluginDescriptor: PluginDescriptor) {
        if (getBackendToolWindowMode(extension.id).isPerClientLike) {
          unregisterToolWindow(extension.id)
        }
      }
    }, true, lifetime.createNestedDisposable())
  }

  private fun registerListeners(lifetime: Lifetime) {
    // A single disposable nested in the lifetime owns both bus connections, so both end with the
    // service.
    val disposable = lifetime.createNestedDisposable()
    project.messageBus.connect(disposable).subscribe(ToolWindowViewModelListener.TOPIC, object : ToolWindowViewModelListener {
      override fun toolWindowChanged(id: String) {
        invokeLater {
          // forceSync makes syncContents drop and recreate every tab of the id instead of keeping
          // tabs whose content still exists.
          syncContents(id, forceSync = true)
        }
      }

      override fun toolWindowsChanged() {
        invokeLater {
          // Iterates a snapshot of the ids rather than the live key set.
          idToEntry.keys.toList().forEach {
            syncContents(it, forceSync = true)
          }
        }
      }
    })

    // Resync all tool windows when the permissions of this client change
    application.messageBus.connect(disposable).subscribe(ClientPermissionListener.TOPIC, object : ClientPermissionListener {
      override fun permissionsChanged(session: ClientAppSession, old: PermissionModel, new: PermissionModel) {
        // Permission changes are broadcast on the application bus for all clients, so changes for
        // other app sessions are ignored here. The forced sync recomputes the access level and
        // rebuilds tabs, so the new level also applies to existing content.
        if (session != this@BackendToolWindowHost.session.appSession) {
          return
        }
        idToEntry.keys.toList().forEach {
          syncContents(it, forceSync = true)
        }
      }
    })

    // Any change of this client's active tool window makes the manager recompute its active
    // clients.
    toolWindowsModel.active.view(lifetime) { _, _ ->
      toolWindowManager.updateActiveClients()
    }
  }

  fun updateToolWindowProperties(toolWindow: ToolWindow) {
    val id = toolWindow.id
    // Only the id of the argument is used. The values are read from the tool window stored in the
    // entry.
    val toolWindowEntry = idToEntry[id] ?: return

    val toolWindowModel = toolWindowEntry.toolWindow
    toolWindowEntry.model.available.set(toolWindowModel.isAvailable)
    // The stripe button is forced hidden in unsupported mode, whatever the window reports.
    toolWindowEntry.model.isShowStripeButton.set(toolWindowModel.isShowStripeButton && !getBackendToolWindowMode(id).isUnsupported)

    // A BackendToolWindow already holds a model icon. Other windows have their Swing icon
    // converted, and a null icon stays null.
    val iconModel = when (toolWindowModel) {
      is BackendToolWindow -> toolWindowModel.iconModel
      else -> toolWindowModel.icon?.toModel()
    }
    toolWindowEntry.model.toolWindow.title.icon.set(iconModel)
  }

  fun updateToolWindow(toolWindow: ToolWindow) {
    val id = toolWindow.id
    // Contents are synced before properties. syncContents also republishes the access level on the
    // model.
    syncContents(id)
    updateToolWindowProperties(toolWindow)
  }

  val active: RdActiveToolWindow?
    get() = toolWindowsModel.active.value

  /**
   * A null or unknown id finds no entry and yields null.
   */
  fun getToolWindow(id: String?): ToolWindow? =
    idToEntry[id]?.toolWindow

  fun registerClientToolWindow(task: RegisterToolWindowTaskData): ToolWindow {
    val id = task.id
    val canCloseContent = task.canCloseContent
    val anchor = task.anchor
    @Suppress("DEPRECATION")
    val windowModel = createToolWindowModel(
      displayName = task.stripeTitle?.get() ?: task.id,
      icon = task.icon,
      canCloseContent = canCloseContent,
      anchor = anchor,
      sideTool = task.sideTool
    )

    val toolWindow = BackendToolWindow(
      id = id,
      session,
      windowModel.toolWindow,
      task.contentFactory,
      serviceLifetime
    )

    // The entry must exist before tracking starts, because syncContents and the other handlers
    // look it up by id. A duplicate id fails here.
    registerWindowModel(id, windowModel, toolWindow)

    toolWindow.init()
    // Unlike the lazy paths, content is created and tracked at once, so tabs reach the client
    // before the window is first shown.
    toolWindow.createContentIfNeeded()

    // A ready-made component becomes one extra, non-lockable tab with an empty display name.
    task.component?.let { content ->
      toolWindow.contentManager.addContent(ContentImpl(content, "", false))
    }

    trackToolWindowContents(id, toolWindow, windowModel)

    return toolWindow
  }

  private suspend fun registerLazyClientToolWindow(extension: ToolWindowEP) {
    val id = extension.id

    val factory = extension.getToolWindowFactory(extension.pluginDescriptor)
    // A factory that is not applicable to the project leaves the id unregistered, with no entry
    // and no model.
    if (!factory.isApplicableAsync(project)) {
      return
    }

    val canCloseContent = extension.canCloseContents
    val anchor = ToolWindowAnchor.fromText(extension.anchor)
    val sideTool = extension.secondary
    val bean = extension
    val pluginDescriptor = extension.pluginDescriptor
    val icon = findIconFromBean(bean, factory, pluginDescriptor)
    val windowModel = createToolWindowModel(
      displayName = getStripeTitleSupplier(id, project, pluginDescriptor)?.get() ?: id,
      icon = icon,
      canCloseContent = canCloseContent,
      anchor = anchor,
      sideTool = sideTool
    )

    val toolWindow = BackendToolWindow(
      id = id,
      session,
      windowModel.toolWindow,
      factory,
      serviceLifetime
    )
    registerWindowModel(id, windowModel, toolWindow)
    toolWindow.init()

    // Contents are created and tracked once the tool window is first shown
    windowModel.toolWindow.state.adviseUntil(serviceLifetime) { state ->
      if (state == BeToolWindowState.Hidden) {
        return@adviseUntil false
      }
      toolWindow.createContentIfNeeded()
      trackToolWindowContents(id, toolWindow, windowModel)
      true
    }
  }

  fun registerLazyHostToolWindow(id: String) {
    // A missing host window is an error, not a skip.
    val toolWindow = toolWindowManager.getHostToolWindow(id) as ToolWindowEx?
                     ?: error("Host tool window with id $id could not be found")
    val canCloseContent = toolWindow.canCloseContents()
    val anchor = toolWindow.anchor
    // The host's split mode is passed on as the model's sideTool flag.
    val sideTool = toolWindow.isSplitMode
    val icon = toolWindow.decoration?.icon
    val windowModel = createToolWindowModel(
      displayName = toolWindow.stripeTitle,
      icon = icon,
      canCloseContent = canCloseContent,
      anchor = anchor,
      sideTool = sideTool
    )
    registerWindowModel(id, windowModel, toolWindow)
    // No content is created here because the host window owns its content. Only its properties are
    // copied right away.
    updateToolWindowProperties(toolWindow)

    // Contents are tracked once the tool window is first shown
    windowModel.toolWindow.state.adviseUntil(serviceLifetime) { state ->
      if (state == BeToolWindowState.Hidden) {
        return@adviseUntil false
      }
      trackToolWindowContents(id, toolWindow, windowModel)
      true
    }
  }

  private fun registerWindowModel(id: String, windowModel: BeIdeaToolWindow, toolWindow: ToolWindowEx) {
    idToEntry[id]?.let {
      error("Toolwindow model is already registered: $id for user $session")
    }
    val entry = RemoteToolWindowEntry(windowModel, toolWindow)
    idToEntry[id] = entry
    toolWindowsModel.availableToolWindows[id] = windowModel

    // Whether to attach header actions is decided once, from the mode and access level at
    // registration time. The tracker instance is not kept in this class.
    if (!getBackendToolWindowMode(id).isUnsupported && getAccessLevel(id) != ToolWindowAccessLevel.Disabled) {
      HeaderActionsTracker(session.appSession, windowModel, entry)
    }
  }

  fun unregisterToolWindow(id: String) {
    // An unknown id leaves nothing to destroy, but removal from availableToolWindows still runs.
    idToEntry.remove(id).also {
      it?.destroy()
    }
    toolWindowsModel.availableToolWindows.remove(id)
  }

  /**
   * Tracks changes in tool window contents to reflect them on the remote side of the connection.
   */
  private fun trackToolWindowContents(id: String, toolWindow: ToolWindowEx, windowModel: BeIdeaToolWindow) {
    val toolWindowModel = windowModel.toolWindow
    val backendToolWindowMode = getBackendToolWindowMode(id)
    // PROJECTOR_STEALING is expected only for host windows. A BackendToolWindow in that mode fails
    // this check when assertions are enabled.
    assert(!(backendToolWindowMode == ToolWindowExtractorMode.PROJECTOR_STEALING && toolWindow is BackendToolWindow))
    // Every state sent by the client updates the entry's showing flag. Otherwise the state either
    // drives the host window through the manager or is republished on the project bus, with Active
    // and ActiveAndFocused both mapped to activation.
    toolWindowModel.state.advise(serviceLifetime) { state ->
      idToEntry[id]?.updateShowingState(state != BeToolWindowState.Hidden)
      if (backendToolWindowMode == ToolWindowExtractorMode.PROJECTOR_STEALING) {
        toolWindowManager.syncProjectedStealingHostState(toolWindow, state)
      }
      else {
        val type = when (state) {
          BeToolWindowState.Active -> ToolWindowManagerListener.ToolWindowManagerEventType.ActivateToolWindow
          BeToolWindowState.ActiveAndFocused -> ToolWindowManagerListener.ToolWindowManagerEventType.ActivateToolWindow
          BeToolWindowState.Hidden -> ToolWindowManagerListener.ToolWindowManagerEventType.HideToolWindow
        }
        project.messageBus.syncPublisher(ToolWindowManagerListener.TOPIC).stateChanged(toolWindowManager, toolWindow, type)
      }
    }
    // A tab removed by the client closes its matching content. Additions from the model are
    // ignored, and removals made by syncContents are skipped because the flag is already set then.
    toolWindowModel.content.tabs.adviseAddRemove(serviceLifetime) { addRemove, _, item ->
      if (processingContentChange) {
        return@adviseAddRemove
      }
      processingContentChange = true
      try {
        if (addRemove == AddRemove.Remove) {
          removeContent(id, item)
        }
      }
      finally {
        processingContentChange = false
      }
    }

    // In projected mode the content manager is fetched under the local client id, so the selection
    // handlers below act on the local client's selection.
    val contentManager = when {
      backendToolWindowMode.isProjected -> {
        // Projected tool windows should always listen to selection changes of the local client
        ClientId.withExplicitClientId(ClientId.localId) {
          toolWindow.contentManager
        }
      }
      else -> {
        toolWindow.contentManager
      }
    }

    toolWindowModel.content.selectedIndex.change.advise(serviceLifetime) { selectedIndex ->
      if (processingContentChange) {
        return@advise
      }
      processingContentChange = true
      try {
        // A negative index clears the current selection. An index for which the manager has no
        // content is ignored.
        if (selectedIndex < 0) {
          contentManager.selectedContent?.let {
            contentManager.removeFromSelection(it)
          }
        }
        else {
          contentManager.getContent(selectedIndex)?.let {
            contentManager.setSelectedContent(it)
          }
        }
      }
      finally {
        processingContentChange = false
      }
    }

    val listener = object : ContentManagerListener {
      override fun contentAdded(event: ContentManagerEvent) {
        // Additions and removals only schedule a deferred tab sync, so several events before the
        // queued runnable runs can share one sync.
        scheduleTabsUpdate(id, tabsUpdate = true, selectedIndexUpdate = false)
      }

      override fun contentRemoved(event: ContentManagerEvent) {
        scheduleTabsUpdate(id, tabsUpdate = true, selectedIndexUpdate = false)
      }

      override fun selectionChanged(event: ContentManagerEvent) {
        if (processingContentChange) {
          return
        }
        processingContentChange = true
        try {
          // A selection caused by adding content always propagates. Other selection changes
          // propagate only when made under this session's client id, or under the local id when
          // this session is the controller, so other clients' selections do not overwrite this
          // model.
          if (event.operation == ContentManagerEvent.ContentOperation.add ||
            ClientId.current == session.clientId ||
            // Under the local client id, only the controller updates the model
            ClientId.isCurrentlyUnderLocalId && session.isController
          ) {
            scheduleTabsUpdate(id, tabsUpdate = false, selectedIndexUpdate = true)
          }
        }
        finally {
          processingContentChange = false
        }
      }
    }
    contentManager.addContentManagerListener(listener)

    // The listener is removed when the service ends, not when the content or the window goes away.
    serviceLifetime.onTermination {
      contentManager.removeContentManagerListener(listener)
    }
    // Tabs are synced first, then the selection. The selection sync runs under the flag, so the
    // selectedIndex handler above does not push the same index back to the content manager.
    syncContents(id)

    if (!processingContentChange) {
      processingContentChange = true
      try {
        syncSelectedContent(id)
      }
      finally {
        processingContentChange = false
      }
    }
  }

  private fun scheduleTabsUpdate(id: String, tabsUpdate: Boolean, selectedIndexUpdate: Boolean) {
    // Must run on the EDT, because the entry's scheduling flags are read and reset from runnables
    // queued there.
    ThreadingAssertions.assertEventDispatchThread()
    val entry = idToEntry[id] ?: return
    // When scheduleTabUpdates returns false, no new runnable is queued for this event.
    if (!entry.scheduleTabUpdates(tabsUpdate, selectedIndexUpdate)) {
      return
    }
    invokeLater {
      // The queued runnable reads the entry's flags, so it performs whatever kinds of update were
      // requested before it ran. tabUpdatesPerformed is called after the batch.
      entry.performInBatch {
        if (entry.tabsUpdateScheduled) {
          syncContents(id)
        }
        if (entry.selectedIndexUpdateScheduled) {
          syncSelectedContent(id)
        }
      }
      entry.tabUpdatesPerformed()
    }
  }

  private fun getBackendToolWindowMode(id: String): ToolWindowExtractorMode =
    BackendToolWindowModeProvider.getBackendToolWindowMode(id, session)

  private fun syncContents(id: String, forceSync: Boolean = false) {
    val entry = idToEntry[id] ?: return
    val toolWindow = entry.toolWindow
    val windowModel = entry.model
    val toolWindowModel = windowModel.toolWindow
    val tabsModel = toolWindowModel.content.tabs
    val emptyContentModel = toolWindowModel.content.emptyContent

    val backendToolWindowMode = getBackendToolWindowMode(id)
    // Only a non-controller app session counts as a mirror. That value later turns on selection
    // synchronization for new tabs.
    val isMirror = backendToolWindowMode.isMirrorLike && !session.appSession.isController
    val isProjected = backendToolWindowMode.isProjected
    val isUnsupported = backendToolWindowMode.isUnsupported

    val accessLevel = getAccessLevel(id)
    // The access level is published even while a sync is in progress. The flag skips only the tab
    // rebuild below.
    entry.model.accessLevel.set(accessLevel.toRdAccessLevel())
    if (processingContentChange) {
      return
    }

    processingContentChange = true
    try {
      // An unavailable window counts as having no contents, so all its tracked tabs are removed.
      val contents = if (toolWindow.isAvailable) {
        toolWindow.contentManager.contents.toSet()
      }
      else {
        emptySet()
      }

      // An entry is dropped when its content is gone, when forceSync is set, or when access is
      // Disabled. Example: contents {A,B} and map {A,C} without force at FullAccess remove only C.
      // With forceSync both A and C are removed, and A gets a new tab below.
      val entriesToRemove = entry.contentToModel.filter { (content, _) ->
        // Entries of still present contents are kept, unless the sync is forced or access is disabled
        !(!forceSync && accessLevel != ToolWindowAccessLevel.Disabled && content in contents)
      }

      entriesToRemove.forEach { (content, contentEntry) ->
        entry.contentToModel.remove(content)
        // Each dropped entry's lifetime ends here, which stops its listeners. Its tab stays in
        // tabsModel until the end of the method, after new tabs have been added.
        contentEntry.lifetimeDefinition.terminate()
      }

      // The checks run in order: unsupported, then Disabled, then normal. The first two only set a
      // placeholder and add no tabs.
      if (isUnsupported) {
        emptyContentModel.set(
          UnsupportedToolwindowMessageProvider.EP_NAME.computeSafeIfAny {
            it.getUnsupportedToolwindowMessage(session)
          }
        )
      }
      else if (accessLevel == ToolWindowAccessLevel.Disabled) {
        emptyContentModel.set(PermissionInteractionManager.getDisabledToolwindowAccessPlaceholder(session))
      }
      else {
        // With no empty text on the window, the model's empty content is set to null.
        val modelEmptyText = toolWindow.emptyText?.text?.let {
          BeEmptyText(it.toRichText())
        }
        emptyContentModel.set(modelEmptyText)

        // lastModelIndex holds the position of the previous content's tab, so tab order follows
        // content order. Example: contents [A,B] and tabs [B,A]: A at index 1 sets it to 1. B at
        // index 0 is lower, so B is moved to the end, giving [A,B], and lastModelIndex becomes 1.
        var lastModelIndex = -1
        for (content in contents) {
          val tab = entry.contentToModel[content]?.tab
          if (tab != null) {
            val modelIndex = tabsModel.indexOf(tab)
            if (modelIndex < lastModelIndex) {
              // A tab out of order is moved to the end of the list
              tabsModel.remove(tab)
              lastModelIndex = tabsModel.size
              tabsModel.add(tab)
            }
            else {
              lastModelIndex = modelIndex
            }
            continue
          }

          // The tab's lifetime ends when either the service or the content ends, whichever comes
          // first.
          val contentLifetime = serviceLifetime.defineIntersection(content.defineNestedLifetime())
          // Readonly access makes createContentModel show a clone instead of the host control.
          val isReadonly = accessLevel == ToolWindowAccessLevel.Readonly
          val contentItem = createContentModel(toolWindowModel, toolWindow, content, isMirror, isReadonly, isProjected, contentLifetime)
          lastModelIndex = tabsModel.size
          tabsModel.add(contentItem)
          entry.contentToModel[content] = RemoteToolWindowEntry.TabEntry(contentItem, contentLifetime)
        }
      }

      entriesToRemove.forEach {
        // Stale tabs are removed while the flag is still set, so the tab-removal handler does not
        // close content that is already gone.
        tabsModel.remove(it.value.tab)
      }
    }
    finally {
      processingContentChange = false
    }
  }

  private fun syncSelectedContent(id: String) {
    val entry = idToEntry[id] ?: return
    // Nothing is sent until the content manager exists and has a selection.
    val selectedContent = entry.toolWindow.contentManagerIfCreated ?: return
    val toolWindowModel = entry.model.toolWindow.content
    val index = selectedContent.selectedContent?.let { selectedContent.getIndexOfContent(it) } ?: return
    // An index outside the model's tab range is not sent, for example while tabs have not been
    // synced yet.
    if (index >= 0 && index < toolWindowModel.tabs.size) {
      toolWindowModel.selectedIndex.set(index)
    }
  }

  /**
   * Order matters: ids that BackendToolWindowModeProvider treats as exempt get full access before
   * any permission is read. Run and Debug follow run permission, and Services is all or nothing,
   * so Readonly tool window access yields Disabled there.
   */
  private fun getAccessLevel(id: String): ToolWindowAccessLevel =
    when {
      BackendToolWindowModeProvider.isSafeToolWindow(id) -> ToolWindowAccessLevel.FullAccess
      id in listOf("Run", "Debug") -> ClientPermissionManager.getInstance(session).runAccess.asToolWindowAccessLevel()
      id == "Services" ->
        ClientPermissionManager.getInstance(session).toolWindowAccess.takeIf {
          it == ToolWindowAccessLevel.FullAccess
        } ?: ToolWindowAccessLevel.Disabled
      else -> ClientPermissionManager.getInstance(session).toolWindowAccess
    }

  /**
   * Maps each run permission level to the tool window level of the same name.
   */
  private fun RunAccessLevel.asToolWindowAccessLevel(): ToolWindowAccessLevel =
    when (this) {
      RunAccessLevel.Disabled -> ToolWindowAccessLevel.Disabled
      RunAccessLevel.Readonly -> ToolWindowAccessLevel.Readonly
      RunAccessLevel.FullAccess -> ToolWindowAccessLevel.FullAccess
    }

  private fun removeContent(id: String, contentModel: BeTab) {
    val entry = idToEntry[id] ?: return
    val toolWindow = entry.toolWindow
    // Nothing is closed when the window does not allow closing contents, and the tab simply leaves
    // the model.
    if (!toolWindow.canCloseContents()) {
      return
    }

    val (content, contentEntry) = entry.contentToModel.entries.firstOrNull { it.value.tab == contentModel }
                                  ?: return // Contents should only be closed if we can locate a matching IntelliJ model
    // Content that is not closeable stays open, and its entry is kept.
    if (content != null && content.isCloseable) {
      // The entry is removed before the content manager removes the content, so the sync scheduled
      // by the removal does not find it. The true argument disposes the content.
      entry.contentToModel.remove(content)

      toolWindow.contentManager.removeContent(content, true)

      contentEntry.lifetimeDefinition.terminate()
    }
  }

  private fun createContentModel(
    beToolWindow: BeToolWindow,
    toolWindow: ToolWindow,
    content: Content,
    isMirror: Boolean,
    isReadOnly: Boolean,
    isProjected: Boolean,
    lifetime: Lifetime,
  ): BeTab {
    val trackOptions = TrackOptions(
      session = session.appSession,
      shouldSynchronizeSelection = isMirror,
    )
    val contentHolder = LazyTabContentHolder(session, content, toolWindow, beToolWindow, lifetime, isProjected, trackOptions)
    val hostContent = contentHolder.beControl
    // With Readonly access, the tab shows a deep clone that synchronizeTo keeps tied to the host
    // control for the tab's lifetime, so the host control itself is never given to the client.
    val contentModel = if (isReadOnly) {
      // Content sharing must be readonly according to the current permissions
      hostContent.deepClone().also {
        synchronizeTo(lifetime, hostContent, it)
      }
    }
    else {
      hostContent
    }

    return createContentTab(lifetime, content, contentModel).also {
      // The holder's listeners are registered only after the tab exists, because they are given
      // the tab.
      contentHolder.registerListeners(it)
    }
  }

  private fun createToolWindowModel(
    displayName: @NlsSafe String,
    icon: Icon?,
    canCloseContent: Boolean,
    anchor: ToolWindowAnchor,
    sideTool: Boolean,
  ): BeIdeaToolWindow {
    // The model starts with an empty tabbed control bound to an eternal lifetime. syncContents
    // fills its tabs later.
    val beToolWindow = BeToolWindow(
      name = displayName.label(icon = icon?.toModel()),
      content = tabbedControl(Lifetime.Eternal) { },
      canCloseContent = canCloseContent,
      anchor = anchor.toModelAnchor(),
      sideTool = sideTool,
      projectId = project.getRdProjectId()
    )

    return BeIdeaToolWindow(beToolWindow)
  }

  fun getToolWindowState(id: String): BeToolWindowState {
    // An unknown id, or a state that has no value yet, reads as Hidden.
    val toolWindowEntry = idToEntry[id] ?: return BeToolWindowState.Hidden
    return toolWindowEntry.model.toolWindow.state.valueOrDefault(BeToolWindowState.Hidden)
  }

  fun setToolWindowState(id: String, state: BeToolWindowState) {
    val toolWindowEntry = idToEntry[id] ?: return
    // Before a window is shown, its properties and tabs are refreshed, so the client receives
    // current content with the new state. Hiding only sets the state.
    if (state != BeToolWindowState.Hidden) {
      updateToolWindowProperties(toolWindowEntry.toolWindow)
      syncContents(id)
    }

    toolWindowEntry.model.toolWindow.state.set(state)
  }

  fun setSharedAccess(id: String, isSharedAccess: Boolean) {
    idToEntry[id]?.model?.isSharedAccess?.set(isSharedAccess)
  }

  fun setActiveClients(clients: Map<ClientProjectSession, RdActiveToolWindow>) {
    val activeClients = toolWindowsModel.activeClients
    // Sessions are keyed by their client id value. updateMap then removes stale clients and writes
    // the rest.
    val adaptedState = clients.mapKeys { (key, _) -> key.clientId.value }
    updateMap(activeClients, adaptedState)
  }

  fun getActiveToolWindowId(): String? {
    // Only ActiveAndFocused counts, not Active. If several match, the first in insertion order
    // wins.
    val entry = idToEntry.values.find { it.model.toolWindow.state.valueOrNull == BeToolWindowState.ActiveAndFocused }
    return entry?.toolWindow?.id
  }

  private fun createContentTab(lifetime: Lifetime, content: Content, beControl: BeControl): BeTab {
    // A null display name becomes an empty label.
    val displayName: @NlsSafe String = content.displayName ?: ""
    val icon = content.icon
    val beLabel = displayName.label(icon = icon?.toModel())
    val tab = BeTab(beLabel, beControl, content.isCloseable)

    // Every subscription below is bound to the tab's lifetime, so ending that lifetime detaches
    // the tab from the content.
    tab.adviseOnLabelChanges(content, lifetime)
    content.addSupplierChangeListener(lifetime, tab, session.appSession)
    adviseOnPinToggle(tab, content, lifetime)
    trackOccurenceNavigator(lifetime, content, tab.hasOccurenceNavigator)

    return tab
  }

  private fun adviseOnPinToggle(tab: BeTab, content: Content, lifetime: Lifetime) {
    // Starts from the content's current pin state. Only later changes of the tab property are
    // written back to the content, under the flag.
    tab.isPinned.set(content.isPinned)
    tab.isPinned.advise(lifetime) { v ->
      if (processingContentChange) {
        return@advise
      }
      processingContentChange = true
      try {
        content.isPinned = v
      }
      finally {
        processingContentChange = false
      }
    }
  }

}

/**
 * Client property key under which a RenderingContext is stored on the content manager's component.
 */
private const val RENDERING_CONTEXT_KEY = "backend.tool.window.rendering.context"

/**
 * Returns the first extension that reports itself applicable for this id and session, or null.
 */
internal fun findViewModelExtractor(id: String,
                                    session: ClientProjectSession): ToolWindowViewModelExtractor? =
  ToolWindowViewModelExtractor.EP_NAME.findFirstSafe { it.isApplicable(id, session) }

/**
 * Null when no extension declares this id.
 */
internal fun findToolWindowFactory(id: String): ToolWindowFactory? =
  ToolWindowEP.EP_NAME.findFirstSafe { it.id == id }?.run {
    getToolWindowFactory(pluginDescriptor)
  }

/**
 * Reads and writes go to the content manager's component. Once the manager is disposed, the getter
 * yields null and the setter does nothing.
 */
internal var ToolWindow.renderingContext: RenderingContext?
  get() = renderingContextStorage?.getClientProperty(RENDERING_CONTEXT_KEY) as? RenderingContext
  set(value) = renderingContextStorage?.putClientProperty(RENDERING_CONTEXT_KEY, value) ?: Unit

private val ToolWindow.renderingContextStorage
  get(): JComponent? = contentManager.run {
    //TODO: make sure that component is not store somewhere
    if (!isDisposed) component else null
  }

fun createContentBeControl(content: Content,
                           trackOptions: TrackOptions,
                           lifetime: Lifetime): BeControl =
  content.component.toBeModel(trackOptions, lifetime)

/**
 * Unlike createContentTab, this follows only label changes, not pin, supplier or navigator
 * changes.
 */
fun createBeTab(lifetime: Lifetime,
                content: Content,
                beControl: BeControl): BeTab =
  tab(label(content.displayName ?: "", content.icon?.toModel()), content.isCloseable) { beControl }.apply {
    adviseOnLabelChanges(content, lifetime)
  }

internal fun BeTab.adviseOnLabelChanges(content: Content, lifetime: Lifetime) {
  // Only displayName and icon events update the tab. Other property names are ignored.
  val listener = PropertyChangeListener {
    when (it.propertyName) {
      "displayName" -> {
        (tabName as BeAbstractText).setText(content.displayName ?: "")
      }
      "icon" -> {
        tabName.icon.set(content.icon?.toModel())
      }
      else -> {}
    }
  }
  content.addPropertyChangeListener(listener)
  // The listener is removed when the given lifetime ends.
  lifetime.onTermination {
    content.removePropertyChangeListener(listener)
  }
}

/**
 * Maps each access level to the protocol level of the same name.
 */
internal fun ToolWindowAccessLevel.toRdAccessLevel(): RdToolWindowAccessLevel {
  return when (this) {
    ToolWindowAccessLevel.Disabled -> RdToolWindowAccessLevel.Disabled
    ToolWindowAccessLevel.Readonly -> RdToolWindowAccessLevel.Readonly
    ToolWindowAccessLevel.FullAccess -> RdToolWindowAccessLevel.FullAccess
  }
}

/**
 * Removes keys missing from newValue, then writes every new entry, including unchanged ones.
 * Example: target {a:1,b:2} and new {b:3,c:4} remove a, then set b to 3 and c to 4.
 */
internal fun <K, V> updateMap(target: IMutableViewableMap<K, V>, newValue: Map<K, V>) {
  (target.keys - newValue.keys).forEach {
    target.remove(it)
  }
  newValue.forEach {
    target[it.key] = it.value
  }
}

internal fun trackOccurenceNavigator(lifetime: Lifetime, content: Content, property: IMutablePropertyBase<Boolean>) {
  // Each component change starts a new lifetime here, which ends the tracking of the previous
  // component.
  val componentLifetime = SequentialLifetimes(lifetime)
  val listener = PropertyChangeListener {
    if (it.propertyName == "component") trackComponent(content, componentLifetime, property)
  }
  // Nothing is attached if the lifetime has already ended. Otherwise the current component is
  // tracked at once, and the listener is removed on termination.
  lifetime.bracketIfAlive({
                            trackComponent(content, componentLifetime, property)
                            content.addPropertyChangeListener(listener)
                          }, {
                            content.removePropertyChangeListener(listener)
                          })
}

private fun trackComponent(content: Content, componentLifetime: SequentialLifetimes, property: IMutablePropertyBase<Boolean>) {
  // next() terminates the prior component's lifetime, and the presence callback writes straight
  // into the property.
  OccurenceNavigatorFinder.trackNavigatorPresence(content.component, componentLifetime.next().createNestedDisposable()) {
    property.set(it)
  }
}
