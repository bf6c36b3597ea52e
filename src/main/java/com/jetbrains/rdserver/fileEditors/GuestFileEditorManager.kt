/*
 * Keeps the editor composites and the one selected composite for a single ClientProjectSession,
 * and relays selection and open/close events to listeners on the project message bus. openFile and
 * openFileAsync reject files the client may not see, files that are too large, and files with no
 * providers, each returning FileEditorComposite.EMPTY. They then call openImpl on the EDT, which
 * takes one of two paths. In the blocking path the composite is built with its editors already
 * created. In the async path the model flow fills in later and the composite is sent to the client
 * as deferred content. A composite that ends up with no providers is closed with all its copies.
 * Selection lives in a MutableStateFlow, and a collector started in init turns each change into
 * deselect/select notifications, focus marking and a selectionChanged event.
 */
package com.jetbrains.rdserver.fileEditors

import com.intellij.featureStatistics.fusCollectors.FileEditorCollector
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.WriteIntentReadAction
import com.intellij.openapi.application.readAction
import com.intellij.openapi.application.writeIntentReadAction
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.command.CommandProcessor
import com.intellij.openapi.components.serviceAsync
import com.intellij.openapi.diagnostic.getOrLogException
import com.intellij.openapi.diagnostic.logger
import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.jetbrains.rdserver.ui.notification.notifyClient
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.ClientFileEditorManager
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorComposite
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerEvent
import com.intellij.openapi.fileEditor.FileEditorManagerKeys
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.fileEditor.FileOpenedSyncListener
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.fileEditor.ex.FileEditorManagerEx
import com.intellij.openapi.fileEditor.ex.FileEditorProviderManager
import com.intellij.openapi.fileEditor.ex.FileEditorWithProvider
import com.intellij.openapi.fileEditor.ex.IdeDocumentHistory
import com.intellij.openapi.fileEditor.impl.EditorComposite
import com.intellij.openapi.fileEditor.impl.EditorCompositeModel
import com.intellij.openapi.fileEditor.impl.FileEditorOpenOptions
import com.intellij.openapi.fileEditor.impl.FileEditorProviderManagerImpl
import com.intellij.openapi.fileEditor.impl.PrecomputedFlow
import com.intellij.openapi.fileEditor.impl.blockingWaitForCompositeFileOpen
import com.intellij.openapi.fileEditor.impl.createEditorCompositeModel
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.FileIdAdapter
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.isTooLarge
import com.intellij.platform.util.coroutines.childScope
import com.intellij.util.concurrency.ThreadingAssertions
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.intellij.util.ui.EDT
import com.intellij.util.ui.UIUtil
import com.jetbrains.codeWithMe.model.RdEditorAreaFocusLocation
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rd.util.threading.coroutines.async
import com.jetbrains.rdserver.SplitBackendBundle
import com.jetbrains.rdserver.permissions.ClientPermissionManager
import com.jetbrains.rdserver.ui.BackendUserFocusHost
import com.jetbrains.rdserver.vfs.bind
import java.util.LinkedHashSet
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val LOG = logger<GuestFileEditorManager>()

/** The selected composite and the editor it shows. */
internal data class SelectionState(val composite: EditorComposite, val editorWithProvider: FileEditorWithProvider?)

/** Remote clients get their composites built off the UI thread, when the registry allows it. */
internal fun isAsyncEditorCreationAllowed(session: ClientProjectSession): Boolean =
  session.isRemote && Registry.`is`(GuestFileEditorManager.IS_ASYNC_ENABLED_REGISTRY_KEY, false)

/** Tells the client that the file cannot be opened, and why when known. */
private fun ClientProjectSession.showUnableToOpenFileNotification(file: VirtualFile, message: String? = null) {
  // When message is null the generic "not supported" text is used; the notification is a warning
  // shown only to this session's client.
  Notification("RDCT File Editors", file.name, message ?: SplitBackendBundle.message("notification.text.file.not.supported"),
               NotificationType.WARNING).notifyClient(this)
}

/**
 * One instance per ClientProjectSession. Coroutines run in serviceLifetime.coroutineScope, and
 * each composite gets a child scope of it, so composite work ends with this service's lifetime.
 */
class GuestFileEditorManager(internal val session: ClientProjectSession) : LifetimedService(), ClientFileEditorManager {
  companion object {
    /**
     * Read by isAsyncEditorCreationAllowed with a default of false, so the async path is off
     * unless the key is set and the session is remote.
     */
    const val IS_ASYNC_ENABLED_REGISTRY_KEY = "remoteDev.backend.async.editor.composite.construction"

    /**
     * Throws via error() when the session has no ClientFileEditorManager, and the cast fails if
     * that service is some other implementation.
     */
    fun getInstance(session: ClientProjectSession): GuestFileEditorManager {
      val guestService = session.getService(ClientFileEditorManager::class.java)
                         ?: error("Can't find service for $session")
      return guestService as GuestFileEditorManager
    }
  }

  /**
   * Insertion-ordered and may hold several composites for the same file (copies). Copy-on-write
   * iteration works on a snapshot, so closeFile and dispose can call removeComposite while
   * iterating without a ConcurrentModificationException.
   */
  private val composites = CopyOnWriteArrayList<EditorComposite>()

  /**
   * Null means nothing is selected. Every write is observed by the collector in init, which fires
   * the listener events, so callers only assign the value.
   */
  private val selectedComposite = MutableStateFlow<EditorComposite?>(null)


  /**
   * flatMapLatest drops the previous composite's model subscription whenever the selection
   * changes. A null selection becomes a null state, and Eagerly starts collecting as soon as the
   * service is built.
   */
  init {
    // Follows the preferred editor of the currently selected composite
    val selectionFlow = selectedComposite
      .flatMapLatest { composite ->
        composite?.model?.map { SelectionState(composite, it.preferredEditor) } ?: flowOf(null)
      }
      .stateIn(serviceLifetime.coroutineScope, SharingStarted.Eagerly, null)

    serviceLifetime.coroutineScope.launch {
      // The last editor actually announced. It is kept across emissions so the next change can
      // deselect it.
      var oldEditorWithProvider: FileEditorWithProvider? = null
      selectionFlow.collect { newState ->
        val newEditorWithProvider = newState?.editorWithProvider
        // A model emission that keeps the same preferred editor fires nothing. For example, the
        // model re-emits with editor E while E is already announced, and the collector skips it.
        if (oldEditorWithProvider == newEditorWithProvider) return@collect

        val sharedFileEditorManager = session.project.serviceAsync<FileEditorManager>()
        val publisher = session.project.messageBus.syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER)
        fireSelectionChanged(
          newState,
          oldEditorWithProvider,
          newEditorWithProvider,
          publisher,
          sharedFileEditorManager,
        )
        // Updated only after the events went out, so the next comparison is against what listeners
        // last saw.
        oldEditorWithProvider = newEditorWithProvider
      }
    }
  }

  /**
   * Runs in a fixed order: the old editor is deselected, focus marking moves, the new editor is
   * selected under a write-intent read lock, the statistics and provider choice are recorded, and
   * finally selectionChanged is published. The event's source is the shared project
   * FileEditorManager, not this per-client manager.
   */
  internal suspend fun fireSelectionChanged(
    newState: SelectionState?,
    oldEditorWithProvider: FileEditorWithProvider?,
    newEditorWithProvider: FileEditorWithProvider?,
    publisher: FileEditorManagerListener,
    sharedFileEditorManager: FileEditorManager,
  ) {
    oldEditorWithProvider?.fileEditor?.deselectNotify()
    val newEditor = newEditorWithProvider?.fileEditor

    updateFocusedEditor(newEditor)

    if (newEditor != null) {
      writeIntentReadAction {
        newEditor.selectNotify()
      }
      // The !! relies on the caller. In the init collector newEditorWithProvider is taken from
      // newState, so a non-null editor implies a non-null state; other callers must keep that
      // pairing.
      FileEditorCollector.logAlternativeFileEditorSelected(session.project, newState!!.composite.file, newEditor)
      (serviceAsync<FileEditorProviderManager>() as FileEditorProviderManagerImpl).providerSelected(newState.composite)
    }
    writeIntentReadAction {
      publisher.selectionChanged(
        FileEditorManagerEvent(sharedFileEditorManager, oldEditorWithProvider, newEditorWithProvider)
      )
    }
  }

  /**
   * Used when the caller does not wait for the open to finish. It suspends in the service scope
   * until the composite is available, and if no provider produced an editor it closes every
   * composite of that file on the EDT.
   */
  private fun scheduleCloseIfEmpty(editorComposite: EditorComposite) {
    serviceLifetime.coroutineScope.launch {
      editorComposite.waitForAvailable()
      if (editorComposite.providerSequence.none()) {
        withContext(Dispatchers.EDT) {
          closeFile(editorComposite.file, closeAllCopies = true)
        }
      }
    }
  }

  /**
   * Blocking construction. Returns null only when the file cannot be bound for the app session. An
   * editor is created for a provider only when some BackendFileEditorModelCreator accepts the
   * session, file and provider triple. A provider that throws is logged and skipped, so the others
   * still get editors. The composite may end up with zero editors, which callers check afterwards.
   */
  @Deprecated("Use `registerCompositeAsync` instead", replaceWith = ReplaceWith("registerCompositeAsync(file, postOpenHandler)"))
  @RequiresEdt
  private fun registerComposite(file: VirtualFile, allProviders: List<FileEditorProvider>): EditorComposite? {
    ThreadingAssertions.assertEventDispatchThread()
    val fileId = file.bind(session.appSession, true) ?: return null
    LOG.info("opening and selecting remote editor ${file.presentableUrl} for clientId = ${session.clientId}")
    val providers = ArrayList<FileEditorWithProvider>()
    for (provider in allProviders) {
      runCatching {
        if (BackendFileEditorModelCreator.EP.findFirstSafe { it.accept(session, file, provider) } != null) {
          val newEditor = provider.createEditor(session.project, file)
          // Records on each editor whether its provider is dumb-aware.
          newEditor.putUserData(FileEditorManagerKeys.DUMB_AWARE, DumbService.isDumbAware(provider))
          providers.add(FileEditorWithProvider(newEditor, provider))
        }
      }.getOrLogException(LOG)
    }
    // We create an already complete composite, therefore wrapping the model into Precomputed-Flow.
    val multicastFlow = PrecomputedFlow(EditorCompositeModel(providers), false)
    // A child scope ties the composite's coroutines to the service lifetime.
    val composite = createComposite(
      file,
      serviceLifetime.coroutineScope.childScope("GuestFileEditorManager composite"),
      multicastFlow
    )
    composites.add(composite)
    // Binds the id obtained above to the composite on the client host, so the client can address
    // it.
    BackendFileEditorHost.getInstance(session).bindComposite(fileId, composite)
    return composite
  }



  /**
   * Builds the composite around a model flow produced by createEditorCompositeModel in a fresh
   * child scope and returns at once, before any editor exists. Unlike registerComposite it does no
   * file binding and never returns null.
   */
  @RequiresEdt
  private fun registerCompositeAsync(file: VirtualFile): EditorComposite {
    ThreadingAssertions.assertEventDispatchThread()

    val coroutineScope = serviceLifetime.coroutineScope.childScope("GuestFileEditorManager composite")
    val model = createEditorCompositeModel(
      {},
      { file },
      session.project,
      null,
      coroutineScope
    )
    val composite = createComposite(file, coroutineScope, model)
    // initDeferred is completed here by hand, right after construction.
    composite.initDeferred.complete(Unit)

    composites.add(composite)
    return composite
  }

  /**
   * Async sessions get BackendEditorComposite, which also receives the session; all others get
   * BlockingBackendEditorComposite. Both the registration paths go through here.
   */
  override fun createComposite(file: VirtualFile, coroutineScope: CoroutineScope, model: Flow<EditorCompositeModel>): EditorComposite {
    return if (isAsyncEditorCreationAllowed(session)) {
      BackendEditorComposite(file, model, session.project, coroutineScope, session)
    }
    else {
      BlockingBackendEditorComposite(file, model, session.project, coroutineScope)
    }
  }

  /**
   * Uses the composite getComposite picks, so for a file with several copies the selected copy
   * wins.
   */
  override fun getSelectedEditorWithProvider(file: VirtualFile): FileEditorWithProvider? {
    return getComposite(file)?.selectedWithProvider
  }

  override fun getSelectedEditor(): FileEditor? {
    return selectedComposite.value?.selectedWithProvider?.fileEditor
  }

  override fun getSelectedEditorWithProvider(): FileEditorWithProvider? {
    return selectedComposite.value?.selectedWithProvider
  }

  /**
   * Each access builds a new cold flow. It emits null while nothing is selected, and otherwise the
   * preferred editor of every model emission of the selected composite.
   */
  override val selectedEditorWithProviderFlow: Flow<FileEditorWithProvider?>
    get() = selectedComposite
      .flatMapLatest { editorComposite ->
        editorComposite?.model
          ?.map { model ->
            model.preferredEditor
          } ?: flowOf(null)
      }

  /**
   * Holds at most one editor, since only one composite is selected at a time.
   */
  override fun getSelectedEditors(): List<FileEditor> {
    return getSelectedEditor()?.let { listOf(it) } ?: emptyList()
  }

  override fun getSelectedTextEditor(): Editor? {
    return (getSelectedEditor() as? TextEditor)?.editor
  }

  override fun getEditors(file: VirtualFile): List<FileEditor> {
    return getEditorsWithProviders(file).map { it.fileEditor }
  }

  /**
   * If the selected composite shows this file it is returned; otherwise the earliest registered
   * composite for the file is returned, or null.
   */
  override fun getComposite(file: VirtualFile): EditorComposite? {
    val selected = selectedComposite.value
    if (selected?.file == file) return selected
    return getAllComposites(file).firstOrNull()
  }

  /**
   * Checks the selected composite first, then scans all composites in registration order for one
   * containing the editor.
   */
  override fun getComposite(editor: FileEditor): EditorComposite? {
    val selected = this.selectedComposite.value
    if (selected != null && selected.file == editor.file && selected.allEditors.contains(editor)) {
      return selected
    }
    return composites.firstOrNull { it.allEditors.contains(editor) }
  }

  override fun getAllComposites(file: VirtualFile): List<EditorComposite> =
    composites.filter { it.file == file }

  /**
   * Returns a copy, so callers can keep it while composites are added or removed.
   */
  override fun getAllComposites(): List<EditorComposite> =
    composites.toList()

  override fun getEditorsWithProviders(file: VirtualFile): List<FileEditorWithProvider> {
    return getAllComposites(file).flatMap { it.allEditorsWithProviders }
  }

  /**
   * compareAndSet clears the selection only if it still points at this composite, so a newer
   * selection is kept. Removing from the list before disposing keeps lookups from returning a
   * disposed composite.
   */
  override fun removeComposite(composite: EditorComposite) {
    LOG.info("Removing editor ${composite.file.presentableUrl}. clientId=${session.clientId}")
    selectedComposite.compareAndSet(composite, null)
    composites.remove(composite)

    Disposer.dispose(composite)
  }

  override fun getSelectedFile(): VirtualFile? {
    return selectedComposite.value?.file
  }

  override fun getSelectedFiles(): List<VirtualFile> {
    return getSelectedFile()?.let { listOf(it) } ?: emptyList()
  }

  /**
   * Does nothing when no composite shows the file.
   */
  override fun setSelectedEditor(file: VirtualFile, providerId: String) {
    getComposite(file)?.setSelectedEditor(providerId)
  }

  override fun openFile(file: VirtualFile, options: FileEditorOpenOptions): FileEditorComposite = openFile(file, options, isRequestedFromFrontend = false)

  /**
   * Blocking entry point that works on any thread. On the EDT it opens under a write-intent read
   * action and, when waitForCompositeOpen is set, blocks until the composite is open. Off the EDT
   * it blocks the calling thread in runBlockingCancellable, hops to the EDT for openImpl, and then
   * runs postProcess.
   */
  fun openFile(file: VirtualFile, options: FileEditorOpenOptions, isRequestedFromFrontend: Boolean): FileEditorComposite {
    if (LOG.isDebugEnabled) LOG.debug("Opening remote editor for ${file.canonicalPath}")
    // An invisible file is rejected with only a log warning; the client gets no notification.
    if (!ClientPermissionManager.getInstance(session).isVisible(file)) {
      LOG.warn("abort an attempt to open not visible for client ${session.clientId} file $file")
      return FileEditorComposite.EMPTY
    }
    if (file.isTooLarge()) {
      LOG.info("Can not open the file ${file.name} for client ${session.clientId}: too large. file.length=${file.length}${'$'}")
      session.showUnableToOpenFileNotification(file, SplitBackendBundle.message("notification.text.file.too.large"))
      return FileEditorComposite.EMPTY
    }
    val project = session.project
    val publisher = project.messageBus.syncPublisher(GuestFileEditorManagerListener.TOPIC)
    val providers = FileEditorProviderManager.getInstance().getProviderList(project, file)
    if (providers.isEmpty()) {
      LOG.info("Can not open the file $file for client ${session.clientId}: no available providers")
      session.showUnableToOpenFileNotification(file, SplitBackendBundle.message("notification.text.file.not.supported"))
      return FileEditorComposite.EMPTY
    }
    val sharedFileEditorManager = FileEditorManagerEx.getInstanceEx(project)
    if (EDT.isCurrentThreadEdt()) {
      val composite = WriteIntentReadAction.compute<FileEditorComposite, Nothing> {
        openImpl(file, options, publisher, project, sharedFileEditorManager, providers, isRequestedFromFrontend)
      }
      if (composite is EditorComposite) {
        // Example: the providers list was non-empty but no editor was created. After the wait the
        // composite is empty, so every copy of the file is closed and EMPTY is returned.
        if (options.waitForCompositeOpen) {
          blockingWaitForCompositeFileOpen(composite)
          if (composite.providerSequence.none()) {
            closeFile(file, closeAllCopies = true)
            return FileEditorComposite.EMPTY
          }
          else {
            return composite
          }
        }
        else {
          // Without waiting, the composite is returned now and an empty one is closed later in the
          // background.
          scheduleCloseIfEmpty(composite)
          return composite
        }
      }
      else {
        return composite
      }
    }
    else {
      return runBlockingCancellable {
        val composite = withContext(Dispatchers.EDT) {
          openImpl(file, options, publisher, project, sharedFileEditorManager, providers, isRequestedFromFrontend)
        }
        postProcess(composite, options)
      }
    }
  }

  /**
   * Anything other than an EditorComposite, such as EMPTY, passes through unchanged. Without
   * waitForCompositeOpen it schedules the close-if-empty check and returns at once. Otherwise it
   * suspends until the composite is available, returns it if it has any provider, or closes all
   * copies on the EDT and returns EMPTY.
   */
  private suspend fun postProcess(composite: FileEditorComposite, options: FileEditorOpenOptions): FileEditorComposite {
    if (composite !is EditorComposite) return composite
    if (options.waitForCompositeOpen) {
      composite.waitForAvailable()
    }
    else {
      scheduleCloseIfEmpty(composite)
      return composite
    }
    if (composite.providerSequence.any()) {
      return composite
    }
    else {
      withContext(Dispatchers.EDT) {
        closeFile(composite.file, closeAllCopies = true)
      }

      return FileEditorComposite.EMPTY
    }
  }

  override suspend fun openFileAsync(file: VirtualFile, options: FileEditorOpenOptions): FileEditorComposite = openFileAsync(file, options, isRequestedFromFrontend = false)

  /**
   * Suspending form of openFile with the same three early exits. The visibility check runs inside
   * a read action, and openImpl always runs on the EDT.
   */
  suspend fun openFileAsync(file: VirtualFile, options: FileEditorOpenOptions, isRequestedFromFrontend: Boolean): FileEditorComposite {
    if (LOG.isDebugEnabled) LOG.debug("Opening remote editor for ${file.canonicalPath}")
    if (!readAction { ClientPermissionManager.getInstance(session).isVisible(file) }) {
      LOG.warn("abort an attempt to open not visible for client ${session.clientId} file $file")
      return FileEditorComposite.EMPTY
    }
    if (file.isTooLarge()) {
      LOG.info("Can not open the file ${file.name} for client ${session.clientId}: too large. file.length=${file.length}${'$'}")
      session.showUnableToOpenFileNotification(file, SplitBackendBundle.message("notification.text.file.too.large"))
      return FileEditorComposite.EMPTY
    }

    val project = session.project
    // The publisher lookup starts concurrently in the service lifetime while providers are
    // computed, and it is awaited only after the provider check passes.
    val publisherDeferred = serviceLifetime.async {
      project.messageBus.syncPublisher(GuestFileEditorManagerListener.TOPIC)
    }

    val providers = FileEditorProviderManager.getInstance().getProvidersAsync(project, file)
    if (providers.isEmpty()) {
      LOG.info("Can not open the file $file for client ${session.clientId}: no available providers")
      session.showUnableToOpenFileNotification(file, SplitBackendBundle.message("notification.text.file.not.supported"))
      return FileEditorComposite.EMPTY
    }

    val sharedFileEditorManager = project.serviceAsync<FileEditorManager>() as FileEditorManagerEx
    val publisher = publisherDeferred.await()

    val composite = withContext(Dispatchers.EDT) {
      openImpl(file, options, publisher, project, sharedFileEditorManager, providers, isRequestedFromFrontend)
    }
    return postProcess(composite, options)
  }

  /**
   * Picks the open path with the same test createComposite uses. providers and
   * sharedFileEditorManager are used only by the blocking path; the async path gets its editors
   * through the model flow.
   */
  private fun openImpl(
    file: VirtualFile,
    options: FileEditorOpenOptions,
    publisher: GuestFileEditorManagerListener,
    project: Project,
    sharedFileEditorManager: FileEditorManagerEx,
    providers: List<FileEditorProvider>,
    isRequestedFromFrontend: Boolean,
  ): FileEditorComposite {
    return if (isAsyncEditorCreationAllowed(session)) {
      doOpenInEdtAsync(
        this,
        file,
        options,
        publisher,
        project,
        isRequestedFromFrontend
      )
    }
    else {
      @Suppress("DEPRECATION")
      doOpenInEdt(this, file, options, project, providers, sharedFileEditorManager)
    }
  }

  /**
   * Blocking open on the EDT. With reuseOpen and an existing composite it reuses it and publishes
   * no open events. Otherwise it registers a new composite and sends beforeFileOpened. In both
   * cases it then selects if asked, asks the client to open the editor, and updates document
   * history. For a new composite it also sends fileOpenedSync on both topics, then fileOpened.
   */
  @Deprecated("use `doOpenInEdtAsync` instead", replaceWith = ReplaceWith("doOpenInEdtAsync(guestFileEditorManager, file, options, project)"))
  private fun doOpenInEdt(
    guestFileEditorManager: GuestFileEditorManager,
    file: VirtualFile,
    options: FileEditorOpenOptions,
    project: Project,
    providers: List<FileEditorProvider>,
    sharedFileEditorManager: FileEditorManagerEx,
  ): FileEditorComposite {
    val messageBus = project.messageBus

    val compositeOrNull = guestFileEditorManager.getComposite(file)
    val composite: EditorComposite
    val newEditor: Boolean
    if (compositeOrNull != null && options.reuseOpen) {
      composite = compositeOrNull
      newEditor = false
    }
    else {
      val createdComposite = guestFileEditorManager.registerComposite(file, providers)
      if (createdComposite == null) {
        LOG.info("Can not open the file $file for client ${guestFileEditorManager.session.clientId}: no available editors")
        guestFileEditorManager.session.showUnableToOpenFileNotification(file)
        return FileEditorComposite.EMPTY
      }
      else {
        LOG.info("Opening remote editor. Options=$options; noExisting = ${compositeOrNull == null}")
        // Sent after the composite is already registered, but before selection and the client
        // request.
        messageBus.syncPublisher(FileEditorManagerListener.Before.FILE_EDITOR_MANAGER).beforeFileOpened(sharedFileEditorManager, file)
        newEditor = true
        composite = createdComposite
      }
    }
    if (options.selectAsCurrent) {
      setSelectedComposite(composite)
    }
    BackendFileEditorHost.getInstance(guestFileEditorManager.session).requestEditorOpeningOnClient(composite, options)
    IdeDocumentHistory.getInstance(project).onSelectionChanged()
    if (newEditor) {
      val editorsWithProviders = composite.allEditorsWithProviders

      messageBus.syncPublisher(FileOpenedSyncListener.TOPIC).fileOpenedSync(sharedFileEditorManager, file, editorsWithProviders)
      messageBus.syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER).fileOpenedSync(sharedFileEditorManager, file, editorsWithProviders)

      sharedFileEditorManager.notifyPublisher {
        // Checked again inside the block passed to notifyPublisher, so fileOpened is not sent for
        // a file that is no longer open when the block runs.
        if (guestFileEditorManager.isFileOpen(file)) {
          messageBus.syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER).fileOpened(sharedFileEditorManager, file)
        }
      }
    }
    return composite
  }

  /**
   * Open on the EDT for the async path. A reused composite is announced to the client only after
   * it becomes available, from a coroutine in the composite's own scope. A new composite is
   * reported to GuestFileEditorManagerListener and sent to the client as deferred content, without
   * waiting for its editors.
   */
  private fun doOpenInEdtAsync(
    guestFileEditorManager: GuestFileEditorManager,
    file: VirtualFile,
    options: FileEditorOpenOptions,
    publisher: GuestFileEditorManagerListener,
    project: Project,
    isRequestedFromFrontend: Boolean,
  ): FileEditorComposite {
    if (LOG.isTraceEnabled) LOG.trace("Opening remote editor for ${file.path} in EDT")

    val compositeOrNull = guestFileEditorManager.getComposite(file)
    val composite: EditorComposite
    if (compositeOrNull != null && options.reuseOpen) {
      composite = compositeOrNull

      // Launching in the composite's scope means the request is dropped if the composite is
      // disposed before it becomes available.
      composite.coroutineScope.launch(Dispatchers.Default) {
        composite.waitForAvailable()
        BackendFileEditorHost.getInstance(guestFileEditorManager.session).requestEditorOpeningOnClient(composite, options)
      }
    }
    else {
      val createdComposite = guestFileEditorManager.registerCompositeAsync(file)
      if (createdComposite == null) {
        LOG.info("Can not open the file $file for client ${guestFileEditorManager.session.clientId}: no available editors")
        guestFileEditorManager.session.showUnableToOpenFileNotification(file)
        return FileEditorComposite.EMPTY
      }
      else if (createdComposite is BackendEditorComposite) {
        LOG.trace("Got new BackendEditorComposite(file=${file.name}. Will send it as a deferred content")
        // The stack trace string records the call site that created the composite.
        publisher.onNewCompositeCreated(project, createdComposite, Throwable().stackTraceToString())
        BackendFileEditorHost.getInstance(session).sendDeferredComposite(createdComposite, options, isRequestedFromFrontend)
        LOG.info("Opening remote editor for file=${file.name} (id = ${FileIdAdapter.getInstance().getId(file)}). Options=$options; noExisting = ${compositeOrNull == null}")
        composite = createdComposite
      }
      else {
        // Reached when createComposite built the blocking type. The composite is disposed and
        // EMPTY is returned with a client notification.
        LOG.error("Expected BackendEditorComposite, but got ${createdComposite.javaClass.simpleName} (file=${file.name})")
        guestFileEditorManager.session.showUnableToOpenFileNotification(file)
        Disposer.dispose(createdComposite)
        return FileEditorComposite.EMPTY
      }
    }

    if (options.selectAsCurrent) {
      // For the controller session the selection and history update run inside a command named
      // "GuestFileEditorOpen"; other sessions perform the same two steps without a command.
      if (session.isController) {
        CommandProcessor.getInstance().executeCommand(null, {
          setSelectedComposite(composite)
          IdeDocumentHistory.getInstance(project).onSelectionChanged()
        }, "GuestFileEditorOpen", null)
      }
      else {
        setSelectedComposite(composite)
        IdeDocumentHistory.getInstance(project).onSelectionChanged()
      }
    }

    return composite
  }

  /**
   * With closeAllCopies every composite of the file is closed; otherwise only the one getComposite
   * picks, which is the selected copy if it shows the file. If there is none, it returns without
   * events. The finally block always schedules fileClosed, even if removal throws, and that event
   * is skipped only when the service lifetime has ended by the time the block runs. Example: two
   * copies, closeAllCopies=false; one copy is removed, one stays open, and fileClosed is still
   * published.
   */
  override fun closeFile(file: VirtualFile, closeAllCopies: Boolean) {
    if (LOG.isDebugEnabled) LOG.debug("Closing remote editor for ${file.canonicalPath}")
    val composites = if (closeAllCopies) getAllComposites(file) else listOfNotNull(getComposite(file))
    if (composites.isEmpty()) return

    if (closeAllCopies) {
      // The client host is told only once, given the first copy, when all copies close.
      BackendFileEditorHost.getInstance(session).closeFileWithCopies(composites.first())
    }

    val project = session.project
    val fileEditorManagerEx = FileEditorManagerEx.getInstanceEx(project)
    try {
      project.messageBus.syncPublisher(FileEditorManagerListener.Before.FILE_EDITOR_MANAGER).beforeFileClosed(fileEditorManagerEx,
                                                                                                             file)


      composites.forEach {
        removeComposite(it)
      }
    }
    finally {
      fileEditorManagerEx.notifyPublisher {
        if (serviceLifetime.isAlive) {
          project.messageBus.syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER).fileClosed(fileEditorManagerEx, file)
        }
      }
    }
  }

  /**
   * True while any composite for the file exists.
   */
  override fun isFileOpen(file: VirtualFile): Boolean {
    return getComposite(file) != null
  }

  /**
   * Assigning triggers the init collector, which fires the selection events.
   */
  internal fun setSelectedComposite(composite: EditorComposite?) {
    selectedComposite.value = composite
  }

  /**
   * Ignores no-op changes and calls after the service lifetime ended. The new composite is found
   * from the editor, so an editor in no composite clears the selection. Focus marking moves at
   * once, and the state-flow write later fires the listener events through the init collector. For
   * the controller the update runs inside a command named "GuestFileEditorSelectionChange".
   */
  fun changeSelection(oldEditorWithProvider: FileEditorWithProvider?, newEditorWithProvider: FileEditorWithProvider?) {
    if (oldEditorWithProvider == newEditorWithProvider) return
    if (serviceLifetime.isNotAlive) return

    val oldEditor = oldEditorWithProvider?.fileEditor
    val newEditor = newEditorWithProvider?.fileEditor

    val newComposite = newEditor?.let { getComposite(it) }
    updateFocusedEditor(newEditor)

    if (session.isController) {
      CommandProcessor.getInstance().executeCommand(null, {
        LOG.info("Changing selected editor ${session.clientId}: old $oldEditor, new $newEditor")
        selectedComposite.value = newComposite

        // Only a non-null new editor is pushed into its composite; a null one just clears the
        // selection.
        if (newEditorWithProvider != null) newComposite?.setSelectedEditor(newEditorWithProvider)
        IdeDocumentHistory.getInstance(session.project).onSelectionChanged()
      }, "GuestFileEditorSelectionChange", null)
    }
    else {
      LOG.info("Changing selected editor ${session.clientId}: old $oldEditor, new $newEditor")
      selectedComposite.value = newComposite
      if (newEditorWithProvider != null) newComposite?.setSelectedEditor(newEditorWithProvider)
      IdeDocumentHistory.getInstance(session.project).onSelectionChanged()
    }
  }

  /**
   * The LinkedHashSet drops duplicate copies and keeps first-registration order. For example,
   * composites for A, B, A give [A, B].
   */
  override fun getAllFiles(): List<VirtualFile> {
    return composites.mapTo(LinkedHashSet(), EditorComposite::file).toList()
  }


  /**
   * Includes the editors of every copy, so the same file can contribute several editors.
   */
  override fun getAllEditors(): List<FileEditor> {
    return composites.flatMap { it.allEditors }
  }


  /**
   * Clears the selection and the focus field without calling markAsFocused. Then, for each
   * composite in turn, it sends beforeFileClosed, removes the composite, and schedules fileClosed.
   * fileClosed is skipped if the project is disposed by then. A file with two copies gets two
   * before/after pairs.
   */
  override fun dispose() {
    super.dispose()
    LOG.debug("Disposing editors. Setting selected to null")
    selectedComposite.value = null
    selectedEditor = null

    composites.forEach { composite ->
      val editorManagerEx = FileEditorManagerEx.getInstanceEx(session.project)
      session.project.messageBus.syncPublisher(FileEditorManagerListener.Before.FILE_EDITOR_MANAGER).beforeFileClosed(editorManagerEx, composite.file)
      removeComposite(composite)
      editorManagerEx.notifyPublisher {
        if (!session.project.isDisposed) {
          session.project.messageBus.syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER).fileClosed(editorManagerEx, composite.file)
        }
      }
    }
  }

  /**
   * The editor last passed to updateFocusedEditor; it is unmarked before the next one is marked.
   */
  private var selectedEditor: FileEditor? = null

  /**
   * Re-applies focus marking to the current editor, for example after editor-area focus changes.
   * The editor is always unmarked first and marked again only if the editor area is focused now.
   */
  fun updateFocusedEditor() {
    updateFocusedEditor(selectedEditor)
  }

  /**
   * The previous editor is unmarked even when it equals the new one. The new editor is marked only
   * while the client's focus is in the editor area.
   */
  private fun updateFocusedEditor(newSelectedEditor: FileEditor?) {
    markAsFocused(selectedEditor, false)
    selectedEditor = newSelectedEditor
    if (isEditorAreaFocused) {
      markAsFocused(newSelectedEditor, true)
    }
  }

  /**
   * Reads the client's current focus location from BackendUserFocusHost on each access.
   */
  private val isEditorAreaFocused: Boolean
    get() = BackendUserFocusHost.getInstance(session).currentFocus is RdEditorAreaFocusLocation

  /**
   * A null editor is ignored. For a TextEditor the editor's content component is marked as well as
   * the outer component.
   */
  private fun markAsFocused(editor: FileEditor?, focused: Boolean) {
    if (editor != null) {
      UIUtil.markAsFocused(editor.component, focused)
      if (editor is TextEditor) {
        UIUtil.markAsFocused(editor.editor.contentComponent, focused)
      }
    }

  }
}
