/*
 * Connects one client project session's backend editor composites and file editors to the
 * protocol's file editors model, so the frontend can mirror, select, open and close them.
 * Composites get ids from an atomic counter, kept in a weak identity map. Each file editor gets an
 * id plus a synchronizer stored in its user data. A composite is published either at once through
 * bindComposite, or in two steps: sendDeferredComposite adds a placeholder, then
 * bindCompositeAsync fills it with the model built by createEditorCompositeModel. Removing a
 * composite's entry from the frontend closes it on the backend, and disposing it clears every id
 * and synchronizer.
 */
package com.jetbrains.rdserver.fileEditors

import com.intellij.codeWithMe.ClientId
import com.intellij.codeWithMe.asContextElement
import com.intellij.concurrency.ConcurrentCollectionFactory
import com.intellij.ide.ui.ShowingContainer
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.EDT
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.diagnostic.trace
import com.intellij.openapi.fileEditor.ClientFileEditorManager
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerListener.Before
import com.intellij.openapi.fileEditor.FileEditorManagerListener.FILE_EDITOR_MANAGER
import com.intellij.openapi.fileEditor.ex.FileEditorManagerEx
import com.intellij.openapi.fileEditor.ex.FileEditorWithProvider
import com.intellij.openapi.fileEditor.impl.EditorComposite
import com.intellij.openapi.fileEditor.impl.FileEditorManagerImpl
import com.intellij.openapi.fileEditor.impl.FileEditorOpenOptions
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.createLifetime
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.rd.util.setSuspend
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.util.containers.CollectionFactory
import com.jetbrains.rd.ide.editor.toDebugString
import com.jetbrains.rd.ide.model.DeferredCompositeModel
import com.jetbrains.rd.ide.model.FailedRequestComposite
import com.jetbrains.rd.ide.model.FileEditorCompositeModel
import com.jetbrains.rd.ide.model.FileEditorIdAndModel
import com.jetbrains.rd.ide.model.FileEditorManagerEventModel
import com.jetbrains.rd.ide.model.FileEditorsModel
import com.jetbrains.rd.ide.model.FileFoundWithNewId
import com.jetbrains.rd.ide.model.OpenModeModel
import com.jetbrains.rd.ide.model.OpenWithFocusRequest
import com.jetbrains.rd.ide.model.OriginKind
import com.jetbrains.rd.ide.model.RdFileEditorCompositeId
import com.jetbrains.rd.ide.model.RdFileEditorId
import com.jetbrains.rd.ide.model.RdFileId
import com.jetbrains.rd.ide.model.RequestCompositeResponse
import com.jetbrains.rd.ide.model.fileEditorsModel
import com.jetbrains.rd.platform.rdProjectId
import com.jetbrains.rd.platform.util.userData
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.protocol.SolutionExtListener
import com.jetbrains.rd.ui.bedsl.extensions.UpdateFlag
import com.jetbrains.rd.ui.bedsl.extensions.execute
import com.jetbrains.rd.util.addUnique
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.intersect
import com.jetbrains.rd.util.reactive.AddRemove
import com.jetbrains.rd.util.string.printToString
import com.jetbrains.rd.util.threading.coroutines.nextValue
import com.jetbrains.rdserver.core.getProtocolModel
import com.jetbrains.rdserver.editors.BackendEditorCompositeListener
import com.jetbrains.rdserver.permissions.ClientPermissionListener
import com.jetbrains.rdserver.permissions.ClientPermissionManager
import com.jetbrains.rdserver.permissions.PermissionModel
import com.jetbrains.rdserver.unattendedHost.FilesReopeningService
import com.jetbrains.rdserver.vfs.bind
import com.jetbrains.rdserver.vfs.fromModel
import java.util.concurrent.atomic.AtomicInteger
import kotlin.ReplaceWith
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import org.jetbrains.annotations.ApiStatus

/**
 * One instance per client project session, reached through getInstance. Every id it issues carries
 * this session's client id, and lookups refuse ids carrying any other client id.
 */
class BackendFileEditorHost(internal val session: ClientProjectSession) : LifetimedService() {
  companion object {
    /**
     * Stored in the editor's user data. Null means the editor is not bound, or its composite's
     * lifetime has ended and cleared it.
     */
    internal var FileEditor.synchronizer by userData<BackendFileEditorSynchronizer?>()
    internal val LOG = logger<BackendFileEditorHost>()

    /**
     * Throws IllegalStateException instead of returning null when the session has no such service.
     */
    fun getInstance(session: ClientProjectSession): BackendFileEditorHost =
      session.getService(BackendFileEditorHost::class.java) ?: throw IllegalStateException("Can't find service for $session")
    /**
     * Null for any editor without a synchronizer, so only editors bound through createEditorModel
     * or createEditorModelAsync have an id.
     */
    val FileEditor.fileEditorId: RdFileEditorId? get() = synchronizer?.fileEditorId

    /**
     * The JvmName annotations on these three accessors give Java callers plain static-style method
     * names.
     */
    @JvmName("fileEditorIdOf")
    fun getFileEditorId(editor: FileEditor): RdFileEditorId? = editor.fileEditorId

    @JvmName("synchronizerOf")
    internal fun getSynchronizer(editor: FileEditor): BackendFileEditorSynchronizer? = editor.synchronizer

    @JvmName("assignSynchronizer")
    internal fun setSynchronizer(editor: FileEditor, synchronizer: BackendFileEditorSynchronizer?) { editor.synchronizer = synchronizer }
  }
  /**
   * Incremented before use, so the first composite id in a host has index 1 and later ones count
   * up without repeats.
   */
  private val compositeIndex = AtomicInteger()
  /**
   * A single counter shared by all composites of this host, so editor indices never repeat within
   * it, even across different composites.
   */
  private val fileEditorIndex = AtomicInteger()
  /**
   * Keys are compared by identity and are held weakly. Entries are also removed explicitly when a
   * composite's lifetime ends.
   */
  internal val compositeToId = CollectionFactory.createConcurrentWeakIdentityMap<EditorComposite, RdFileEditorCompositeId>()
  /**
   * Read with getAndIncrement, so the first open request carries 0, the next 1, and so on.
   */
  private var openWithFocusRequestCounter = AtomicInteger()
  /**
   * Filled lazily by getShowingContainer. It stays null while the lookup fails, and the lookup is
   * retried on the next call.
   */
  private var showingContainer: ShowingContainer? = null

  /**
   * Resolved from the session's protocol model on every access rather than cached.
   */
  private val fileEditorsModel get() = session.getProtocolModel().fileEditorsModel

  /**
   * Applies a selection change that came from the frontend. The listener already drops events that
   * came from the backend, which the assert restates.
   */
  private fun receiveSelection(event: FileEditorManagerEventModel) {
    assert(event.origin != OriginKind.Backend)
    val old = event.oldEditorId?.let { getEditorWithProvider(it) }
    val newEditor = event.newEditorId?.let { getEditorWithProvider(it) }
    val manager = GuestFileEditorManager.getInstance(session)
    val currentEditor = manager.getSelectedEditorWithProvider()
    // The backend's current selection wins over the event's old editor. A mismatch between them is
    // only logged.
    if (old != null && currentEditor != null && old != currentEditor) {
      LOG.warn("Backend has a different selected editor, overriding. Expected: ${old.fileEditor}, actual: ${currentEditor.fileEditor}")
    }
    // A vanished target editor is logged but not rejected, so changeSelection then receives null
    // as the new editor.
    if (event.newEditorId != null && newEditor == null) {
      LOG.warn("Attempt to select already gone editor: ${event.newEditorId}")
    }
    // The change runs through the selectionChange flag shared by this host.
    selectionChange.execute {
      manager.changeSelection(currentEditor ?: old, newEditor)
    }
  }

  /**
   * Returns null for foreign, unknown or invisible editors, as getEditorWithProvider decides.
   */
  fun getEditor(fileEditorId: RdFileEditorId): FileEditor? {
    return getEditorWithProvider(fileEditorId)?.fileEditor
  }

  @Suppress("RedundantNullableReturnType")
  private fun getEditorWithProvider(fileEditorId: RdFileEditorId): FileEditorWithProvider? {
    // Ids minted for another client are never resolved here. They are logged as an error and
    // treated as missing.
    if (fileEditorId.compositeId.clientId != session.clientId.value) {
      LOG.error("Trying to get foreign editor ${fileEditorId.toDebugString()} from ${session.clientId}")
      return null
    }
    val composite = getComposite(fileEditorId.compositeId)
    // Both the editor's synchronizer id and the provider type must match. An editor with no
    // synchronizer therefore never matches.
    val editorWithProvider =
        composite?.allEditorsWithProviders?.firstOrNull { (editor, provider) ->
          editor.synchronizer?.fileEditorId == fileEditorId && provider.editorTypeId == fileEditorId.providerId
        }
    // This clientId check only logs; the editor is still returned.
    if (editorWithProvider != null && getClientIdByFileEditor(editorWithProvider.fileEditor) != session.clientId) {
      LOG.error(
          "FileEditor is stored with a wrong clientId. session: ${session.clientId}, editor: ${getClientIdByFileEditor(editorWithProvider.fileEditor)}")
    }
    return editorWithProvider
  }

  private fun getComposite(compositeId: RdFileEditorCompositeId): EditorComposite? {
    if (compositeId.clientId != session.clientId.value) {
      LOG.error("Trying to get foreign editor composite ${compositeId.toDebugString()} from ${session.clientId}")
      return null
    }
    // An id whose file can no longer be resolved yields null. So does a file that this client's
    // permissions mark as not visible.
    val file = compositeId.fileId.fromModel(session.appSession) ?: return null
    if (!ClientPermissionManager.getInstance(session).isVisible(file)) return null
    val manager = GuestFileEditorManager.getInstance(session)
    // One file can have several composites, for example copies in split windows. The one whose
    // registered id equals the requested id is chosen.
    return manager.getAllComposites(file).firstOrNull { compositeToId[it] == compositeId }
  }

  /**
   * Fires the file id, not the composite id, so the event concerns every composite of that file.
   * Nothing is sent if the composite was never registered.
   */
  internal fun closeFileWithCopies(composite: EditorComposite) {
    compositeToId[composite]?.fileId?.also {
      fileEditorsModel.closeFileWithCopies.fire(it)
    }
  }

  /**
   * On any permission change, visits every project session of the app session and asks each bound
   * editor's synchronizer to update. Editors without a synchronizer are skipped.
   */
  class MyPermissionListener : ClientPermissionListener {
    override fun permissionsChanged(session: ClientAppSession, old: PermissionModel, model: PermissionModel) {
      for (projectSession in session.projectSessions) {
        for (editor in GuestFileEditorManager.getInstance(projectSession).getAllEditors()) {
          editor.synchronizer?.update()
        }
      }
    }
  }

  /**
   * Registers an id without publishing anything to the protocol. Returns null if the composite
   * already has one. For example, the first call gives index 1 and the second gives 2.
   */
  internal fun createCompositeId(fileId: RdFileId, composite: EditorComposite): RdFileEditorCompositeId? {
    if (compositeToId.containsKey(composite)) {
      LOG.error("Double binding of the same editor composite: ${compositeToId[composite]}")
      return null
    }
    return RdFileEditorCompositeId(fileId, session.clientId.value, compositeIndex.incrementAndGet(), session.project.rdProjectId).also {
      compositeToId[composite] = it
      LOG.trace("[file] createCompositeId(): compositeId=$it")
    }
  }

  /**
   * Requires an id assigned earlier, such as by createCompositeId. The placeholder lives until the
   * composite is disposed or the service ends, whichever comes first. bindCompositeAsync later
   * looks it up by this id.
   */
  internal fun sendDeferredComposite(composite: BackendEditorComposite, options: FileEditorOpenOptions, isFrontendRequested: Boolean) {
    if (composite.compositeId == null) {
      LOG.warn("sendDeferredComposite: BackendEditorComposite(file=${composite.file.name}) has no compositeId")
      return
    }
    // Casting the composite to Disposable and intersecting with serviceLifetime ties the
    // placeholder to both the composite's disposal and the service's end.
    val lifetime = (composite as Disposable).createLifetime() intersect serviceLifetime
    val deferredComposite = DeferredCompositeModel(toOpenRequest(options), !isFrontendRequested)
    LOG.trace { "Sending EditorComposite(file=${composite.file.name}, id=${composite.compositeId}) to the frontend" }
    fileEditorsModel.backendDeferredComposites.addUnique(lifetime, composite.compositeId, deferredComposite)
  }

  /**
   * Builds each editor's model in its own child coroutine. coroutineScope returns only after all
   * of them finish, which is why getCompleted cannot fail here. The results keep the order of the
   * editors list, and a failure in one child cancels the others and is rethrown.
   */
  internal suspend fun createEditorCompositeModel(fileId: RdFileId,
                                                  editors: List<FileEditorWithProvider>,
                                                  compositeId: RdFileEditorCompositeId): FileEditorCompositeModel {
    val editorModels = coroutineScope {
      editors.map { async { createEditorModelAsync(compositeId, it) } }
    }.map { it.getCompleted() }
    return FileEditorCompositeModel(fileId, editorModels)
  }

  /**
   * Synchronous path. It registers the id, watches for the frontend removing the entry, builds the
   * editor models, publishes them, then attaches a listener and property handlers. It returns null
   * on a duplicate binding or an empty editor list.
   */
  @Deprecated("Use async version", ReplaceWith("bindCompositeAsync(fileId, composite)"))
  internal fun bindComposite(fileId: RdFileId, composite: EditorComposite): RdFileEditorCompositeId? {
    LOG.trace { "[file] bindComposite called: fileId=$fileId" }
    if (compositeToId.containsKey(composite)) {
      LOG.error("Double binding of the same editor composite: ${compositeToId[composite]}")
      return null
    }
    // This check runs after the duplicate check and before registration, so an empty composite is
    // left without an id.
    if (composite.allEditors.isEmpty()) {
      LOG.error("Editors list is empty: fileId=$fileId")
      return null
    }
    val compositeId = RdFileEditorCompositeId(fileId, session.clientId.value, compositeIndex.incrementAndGet(), session.project.rdProjectId).also {
      compositeToId[composite] = it
    }
    // Ends when the composite is disposed or the service ends, and then clears the editors'
    // synchronizers and the map entry.
    val compositeLifetime = composite.getCompositeLifetime()
    // When the frontend removes this composite's entry, the backend closes it as well. It sends
    // beforeFileClosed, removes the composite from the guest manager, then sends fileClosed, but
    // only if the project is not yet disposed.
    fileEditorsModel.composites.adviseAddRemove(compositeLifetime

    ) { addRemove, id, _ ->
      if (addRemove == AddRemove.Remove && id == compositeId) {
        val manager = GuestFileEditorManager.getInstance(session)
        // The containsKey check skips the close if the composite was already unbound, for example
        // because its lifetime ended first.
        if (compositeToId.containsKey(composite)) {
          LOG.trace { "[file] bindComposite: call fileEditorsModel.composites.adviseAddRemove: fileId=$fileId" }
          val fileEditorManager = FileEditorManagerEx.getInstanceEx(session.project)
          val messageBus = session.project.messageBus
          messageBus.syncPublisher(Before.FILE_EDITOR_MANAGER).beforeFileClosed(fileEditorManager, composite.file)
          manager.removeComposite(composite)
          fileEditorManager.notifyPublisher {
            if (!session.project.isDisposed) {
              session.project.messageBus.syncPublisher(FILE_EDITOR_MANAGER).fileClosed(fileEditorManager, composite.file)
            }
          }
        }
      }
    }
    // Editor models are built synchronously on the calling thread, and each one attaches a
    // synchronizer to its editor.
    val editorModels = composite.allEditorsWithProviders.map { createEditorModel(compositeId, it) }
    val compositeModel = FileEditorCompositeModel(fileId, editorModels)
    LOG.trace { "[file] bindComposite: call fileEditorsModel.composites.addUnique(...)" }
    // Published under the composite lifetime, so the entry goes away when the composite does.
    fileEditorsModel.composites.addUnique(compositeLifetime, compositeId, compositeModel)
    composite.addListener(BindCompositeEditorCompositeListener(compositeModel, this, compositeId), compositeLifetime.createNestedDisposable())
    composite.handleProperties(compositeModel, compositeLifetime, fileId)
    return compositeId
  }

  /**
   * Expects the id and model to be ready from createCompositeId and createEditorCompositeModel. It
   * also expects sendDeferredComposite to have already added the placeholder. Without the
   * placeholder, it closes the composite on the EDT and returns null.
   */
  @ApiStatus.Experimental
  internal suspend fun bindCompositeAsync(fileId: RdFileId, composite: EditorComposite,
                                          compositeId: RdFileEditorCompositeId,
                                          compositeModel: FileEditorCompositeModel): RdFileEditorCompositeId? {
    LOG.trace { "[file] bindComposite called: fileId=$fileId" }

    if (composite.allEditors.isEmpty()) {
      LOG.error("Editors list is empty: fileId=$fileId")
      return null
    }

    val compositeLifetime = composite.getCompositeLifetime()

    val deferredModel = fileEditorsModel.backendDeferredComposites[compositeId]
    if (deferredModel == null) {
      LOG.error("Deferred composite model not found: compositeId=$compositeId")
      withContext(Dispatchers.EDT) {
        closeEditorComposite(session.project, composite)
      }
      return null
    }

    // The removal handler, property handlers and listener are all attached before the model
    // becomes visible in the placeholder.
    composite.handleTermination(compositeLifetime, deferredModel, compositeId, fileId)
    composite.handleProperties(compositeModel, compositeLifetime, fileId)
    composite.addListener(compositeModel, compositeId, compositeLifetime)

    LOG.trace { "[file] bindComposite: call deferredModel.model.set(compositeModel)" }
    // Set last, after termination, property and listener handling are all wired to the composite
    // lifetime.
    deferredModel.model.set(compositeModel)

    return compositeId
  }

  /**
   * Each call creates a new lifetime and adds another termination callback. That callback unbinds
   * every editor (synchronizer and client id), drops the map entry and removes the component from
   * the showing container.
   */
  private fun EditorComposite.getCompositeLifetime(): Lifetime {
    val compositeLifetime = (this as Disposable).createLifetime() intersect serviceLifetime
    compositeLifetime.onTermination {
      allEditorsWithProviders.forEach { (editor, _) ->
        editor.synchronizer = null; ClientFileEditorManager.assignClientId(editor, null)
      }
      compositeToId.remove(this)
      showingContainer?.remove(component)
    }
    return compositeLifetime
  }

  /**
   * Same close sequence as in bindComposite, but driven by the deferred placeholder's removal. It
   * also fires the placeholder's terminate signal after the composite is removed and before
   * fileClosed is sent.
   */
  private fun EditorComposite.handleTermination(
    compositeLifetime: Lifetime,
    deferredModel: DeferredCompositeModel,
    compositeId: RdFileEditorCompositeId,
    fileId: RdFileId
  ) {
    fileEditorsModel.backendDeferredComposites.adviseAddRemove(compositeLifetime) { addRemove, id, _ ->
      if (addRemove == AddRemove.Remove && id == compositeId) {
        val manager = GuestFileEditorManager.getInstance(session)
        if (compositeToId.containsKey(this)) {
          LOG.trace { "[file] bindComposite: call fileEditorsModel.composites.adviseAddRemove: fileId=$fileId" }
          val fileEditorManager = FileEditorManagerEx.getInstanceEx(session.project)
          val messageBus = session.project.messageBus
          messageBus.syncPublisher(Before.FILE_EDITOR_MANAGER).beforeFileClosed(fileEditorManager, file)
          manager.removeComposite(this)

          deferredModel.terminate.fire(Unit)

          fileEditorManager.notifyPublisher {
            if (!session.project.isDisposed) {
              session.project.messageBus.syncPublisher(FILE_EDITOR_MANAGER).fileClosed(fileEditorManager, file)
            }
          }
        }
      }
    }
  }

  /**
   * The visible flag adds or removes the component in the showing container when one is available.
   * The visibility-changed event is published even when no container was found.
   */
  private fun EditorComposite.handleProperties(
    compositeModel: FileEditorCompositeModel,
    compositeLifetime: Lifetime,
    fileId: RdFileId
  ) {
    compositeModel.visible.advise(compositeLifetime) { visible ->
      val container = getShowingContainer()
      if (container != null) {
        val component = component
        if (visible) {
          if (LOG.isDebugEnabled) LOG.debug("Mark as showing: fileId=$fileId, file=$file")
          container.add(component)
        }
        else {
          if (LOG.isDebugEnabled) LOG.debug("Unmark as showing: fileId=$fileId, file=$file")
          container.remove(component)
        }
      }
      session.project.messageBus.syncPublisher(BackendEditorCompositeListener.TOPIC).editorCompositeVisibilityChanged(this)
    }

    // The pinned flag is copied onto the composite, and the reopening service then refreshes its
    // saved state.
    compositeModel.pinned.advise(compositeLifetime) { pinned ->
      this.pinned = pinned
      FilesReopeningService.getInstance(session.project).updateState()
    }
  }

  /**
   * The listener's disposable is nested in the given lifetime, so the listener is removed when
   * that lifetime ends.
   */
  private fun EditorComposite.addListener(model: FileEditorCompositeModel,
                              compositeId: RdFileEditorCompositeId,
                              lifetime: Lifetime) {
    this.addListener(AddListenerEditorCompositeListener(model, this@BackendFileEditorHost, compositeId), lifetime.createNestedDisposable())
  }

  /**
   * Only ever set to true here. Nothing in this class resets it.
   */
  internal fun notifyEditorsRestored() {
    fileEditorsModel.editorsRestored.set(true)
  }

  /**
   * Prefers the deferred placeholder's current model, then falls back to the composites map. It
   * returns null when the composite is unregistered, or when neither source has a model yet.
   */
  private fun findModel(composite: EditorComposite): FileEditorCompositeModel? {
    val compositeId = compositeToId[composite]
    if (compositeId == null) {
      LOG.warn("findModel: unknown EditorComposite instance (can't find its id)")
      return null
    }

    val deferredComposite = fileEditorsModel.backendDeferredComposites[compositeId]
    val model = deferredComposite?.model?.valueOrNull
    if (model != null) {
      return model
    }

    return fileEditorsModel.composites[compositeId]
  }

  /**
   * Checks in the reverse order from findModel, composites map first. When no model exists yet, it
   * suspends until the placeholder receives one.
   */
  private suspend fun findModelAsync(composite: EditorComposite): FileEditorCompositeModel? {
    val compositeId = compositeToId[composite]
    if (compositeId == null) {
      LOG.warn("findModel: unknown EditorComposite instance (can't find its id)")
      return null
    }

    var model = fileEditorsModel.composites[compositeId]
    if (model == null) {
      model = fileEditorsModel.backendDeferredComposites[compositeId]?.model?.valueOrNull
      if (model == null) {
        return waitForModel(composite, compositeId)
      }
    }

    return model
  }

  /**
   * Returns null when no placeholder exists for the id. Otherwise it suspends until the
   * placeholder's model gets its next value.
   */
  private suspend fun waitForModel(
    composite: EditorComposite,
    compositeId: RdFileEditorCompositeId
  ): FileEditorCompositeModel? {
    val deferredComposite = fileEditorsModel.backendDeferredComposites[compositeId] ?: run {
      LOG.warn("Expected deferred composite, but got null: $compositeId")
      return null
    }

    val deferredValue = CompletableDeferred<Unit>()
    val lifetime = serviceLifetime intersect (composite as Disposable).createLifetime()
    val nested = lifetime.createNested()
    nested.onTermination { deferredValue.cancel() }

    return deferredComposite.model.nextValue()
  }

  /**
   * Each call sets a fresh request with a new counter value. When no model is found, it only logs.
   */
  internal fun requestEditorOpeningOnClient(composite: EditorComposite, options: FileEditorOpenOptions) {
    val model = findModel(composite)
    if (model == null) {
      LOG.warn("requestEditorOpeningOnClient: unknown EditorComposite instance. Can't find the model")
    }
    else {
      LOG.trace { "[file] requestEditorOpeningOnClient: fire `openWithFocus` with `requestFocus`=${options.requestFocus}" }
      model.openWithFocus.set(toOpenRequest(options))
    }
  }

  /**
   * Example: the first request gets number 0 and the next gets 1. A null open mode stays null in
   * the request.
   */
  private fun toOpenRequest(options: FileEditorOpenOptions) = OpenWithFocusRequest(
    openWithFocusRequestCounter.getAndIncrement(),
    options.requestFocus,
    options.selectAsCurrent,
    options.openMode?.toModel(),
    options.isSingletonEditorInWindow,
    options.pin,
    options.forceFocus
  )

  /**
   * The request, including its counter number, is built on the calling thread. Only the property
   * write is moved to the EDT.
   */
  internal suspend fun requestEditorOpeningOnClientAsync(composite: EditorComposite,
                                                         options: FileEditorOpenOptions) {
    coroutineScope {
      val model = findModelAsync(composite)
      if (model == null) {
        LOG.warn("requestEditorOpeningOnClient: unknown EditorComposite instance")
      }
      else {
        LOG.trace { "[file] requestEditorOpeningOnClient: fire `openWithFocus` with `requestFocus`=${options.requestFocus}" }
        val openRequest = toOpenRequest(options)
        withContext(Dispatchers.EDT) {
          model.openWithFocus.set(openRequest)
        }
      }
    }
  }

  /**
   * A one-to-one mapping of the three open modes. The when expression must list every case.
   */
  private fun FileEditorManagerImpl.OpenMode.toModel() = when (this) {
    FileEditorManagerImpl.OpenMode.NEW_WINDOW -> OpenModeModel.NEW_WINDOW
    FileEditorManagerImpl.OpenMode.RIGHT_SPLIT -> OpenModeModel.RIGHT_SPLIT
    FileEditorManagerImpl.OpenMode.DEFAULT -> OpenModeModel.DEFAULT
  }

  /**
   * The id combines the composite id, the provider's type id and the next editor index. The
   * editor's lifetime follows only the editor's own disposal. The editor must have a file, and
   * some model-creator extension must accept it; otherwise a `!!` throws.
   */
  internal fun createEditorModel(compositeId: RdFileEditorCompositeId, editorWithProvider: FileEditorWithProvider): FileEditorIdAndModel {
    val (fileEditor, provider) = editorWithProvider
    val fileEditorType = provider.editorTypeId
    val fileEditorId = RdFileEditorId(compositeId, fileEditorType, fileEditorIndex.incrementAndGet())
    val editorLifetime = (fileEditor as Disposable).createLifetime()
    val file = editorWithProvider.fileEditor.file!!
    // Model creation and synchronizer attachment run with the session's client id as the current
    // client.
    return ClientId.withClientId(session.clientId) {
       val fileEditorModel = BackendFileEditorModelCreator.EP.findFirstSafe {
        it.accept(session, file, provider)
      }!!.createModel(session, editorLifetime, editorWithProvider)
      fileEditor.synchronizer =
        BackendFileEditorSynchronizer(session, fileEditor, fileEditorId, fileEditorModel, editorLifetime)
      FileEditorIdAndModel(fileEditorId, fileEditorModel)
    }
  }

  /**
   * Ids are taken here, before the context switch. The work is then delegated to the top-level
   * createEditorModelAsync, with the session's client id as a coroutine context element.
   */
  internal suspend fun createEditorModelAsync(compositeId: RdFileEditorCompositeId,
                                              editorWithProvider: FileEditorWithProvider
  ): FileEditorIdAndModel {
    val (fileEditor, provider) = editorWithProvider
    val editorLifetime = (fileEditor as Disposable).createLifetime()
    val file = fileEditor.file!!

    val fileEditorType = provider.editorTypeId
    val fileEditorId = RdFileEditorId(compositeId, fileEditorType, fileEditorIndex.incrementAndGet())

    return withContext(session.clientId.asContextElement()) {
      createEditorModelAsync(fileEditorId, this@BackendFileEditorHost, file, provider, editorLifetime, editorWithProvider, fileEditor)
    }
  }

  /**
   * Looks the container up lazily and caches it. A failed lookup is logged and retried on the next
   * call.
   */
  private fun getShowingContainer(): ShowingContainer? {
    if (showingContainer == null) {
      val instance = ShowingContainer.getInstance(session.project)
      if (instance == null) {
        LOG.warn("Couldn't obtain ShowingContainer instance for ${session.project}")
      }
      else showingContainer = instance
    }

    return showingContainer
  }

  /**
   * Scans all splitters and their windows. It closes the file in the first window whose composite
   * for that file is this exact instance; the return then leaves the whole function.
   */
  private fun closeEditorComposite(project: Project, composite: EditorComposite) {
    val manager = (FileEditorManager.getInstance(project) as FileEditorManagerImpl)
    manager.allSplitters.forEach { splitter ->
      splitter.windows().forEach { window ->
        if (window.getComposite(composite.file) == composite) {
          manager.closeFile(composite.file, window)
          return
        }
      }
    }
  }

  /**
   * Shared by receiveSelection for every frontend selection change.
   */
  private val selectionChange = UpdateFlag()

  /**
   * Wires three protocol handlers each time a file editors model is created for a session:
   * composite requests, selection changes and opened-composite requests.
   */
  class MyProtocolListener : SolutionExtListener<FileEditorsModel> {
    // Holds file ids exempted from the forced not-found registry check. Ids are added only while
    // that flag is on, and this class never removes them.
    internal val allowToFound: MutableSet<RdFileId> = ConcurrentCollectionFactory.createConcurrentSet()

    override fun extensionCreated(lifetime: Lifetime, session: ClientProjectSession, model: FileEditorsModel) {
      LOG.trace { "[service] MyProtocolListener\$extensionCreated: subscribe on `requestComposite` model" }
      // Composite requests are served on Dispatchers.Default. The handler receives this listener,
      // so it can use isIncorrect and getProperFileIdFromUrl.
      model.requestComposite.setSuspend(Dispatchers.Default, handler = ExtensionCreatedRequestHandler(session, this)::invoke)

      LOG.trace { "[service] MyProtocolListener\$extensionCreated: subscribe on `selectionChanged` model" }
      model.selectionChanged.advise(lifetime) { event ->
        LOG.trace { "[file] MyProtocolListener\$extensionCreated\$selectionChanged.advise: event=${event.printToString()}" }
        // Backend-origin events are echoes of backend changes, so they are dropped before reaching
        // receiveSelection.
        if (event.origin == OriginKind.Backend) {
          return@advise
        }
        getInstance(session).receiveSelection(event)
      }

      model.requestOpenedBackendComposites.setSuspend(handler = ExtensionCreatedOpenedCompositesHandler(session)::invoke)
    }

    // A file is treated as wrong when it was forced to be "not found" or its URL differs from the requested one
    internal fun VirtualFile.isIncorrect(fileId: RdFileId, fileUrl: String?) =
      (Registry.`is`("rdserver.editor.force.file.not.found", false) && fileId !in allowToFound) ||
      (fileUrl != null && url != fileUrl)

    // Resolves the URL to a file and binds that file to the client app session to get a new id. It
    // returns FailedRequestComposite if the URL is unknown or the binding fails.
    internal fun getProperFileIdFromUrl(fileUrl: String, session: ClientProjectSession): RequestCompositeResponse {
      LOG.warn("File not found. correcting fileId for fileUrl=${fileUrl}")
      val correctFile = VirtualFileManager.getInstance().findFileByUrl(fileUrl) ?: run {
        LOG.error("Correct file for fileUrl=${fileUrl} not found")
        return FailedRequestComposite()
      }
      val correctId = correctFile.bind(session.appSession, true) ?: run {
        LOG.error("Correct file for fileUrl=${fileUrl} has been found, but failed to bind it to the client")
        return FailedRequestComposite()
      }

      // With the force flag on, the new id is allowed so that the flag part of isIncorrect passes
      // for it. The URL comparison still applies.
      if (Registry.`is`("rdserver.editor.force.file.not.found", false)) {
        allowToFound.add(correctId)
      }

      return FileFoundWithNewId(correctId)
    }
  }
}
