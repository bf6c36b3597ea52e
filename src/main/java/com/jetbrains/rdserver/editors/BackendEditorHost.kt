/*
 * Connects backend editors to the per-client text control models a remote session publishes for
 * each bound document. Binding goes one of two ways: bindEditor adds a text control model for an
 * existing editor, or the model's textControls view finds or opens an editor for an incoming id.
 * Both paths meet in attachEditorListeners, which builds a BackendEditorSynchronizer, registers it
 * in idToSynchronizersMap and in the session's BackendEditorSynchronizerHolder, and ties all
 * cleanup to a lifetime. Unbinding undoes each registration, fires hostReleasedEditor, and briefly
 * marks the id as recently unbound.
 */
package com.jetbrains.rdserver.editors

import com.intellij.codeWithMe.ClientId
import com.intellij.concurrency.ConcurrentCollectionFactory
import com.intellij.openapi.actionSystem.impl.Utils
import com.intellij.openapi.application.WriteIntentReadAction
import com.intellij.openapi.application.isRhizomeAdEnabled
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.editor.ClientEditorManager
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.event.EditorFactoryEvent
import com.intellij.openapi.editor.event.EditorFactoryListener
import com.intellij.openapi.editor.impl.EditorId
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.editor.impl.KERNEL_EDITOR_ID_KEY
import com.intellij.openapi.editor.impl.ScrollingModelImpl
import com.intellij.openapi.editor.impl.editorId
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.rd.createLifetime
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.rd.util.lifetime
import com.intellij.openapi.rd.util.setSuspendPreserveClientId
import com.intellij.openapi.rd.util.userData
import com.intellij.openapi.util.ProperTextRange
import com.intellij.openapi.util.registry.Registry
import com.intellij.psi.impl.source.tree.injected.InjectedLanguageEditorUtil
import com.intellij.util.SlowOperations
import com.intellij.util.application
import com.intellij.util.ui.UIUtil
import com.jetbrains.rd.ide.editor.toDebugString
import com.jetbrains.rd.ide.model.ChangeReason
import com.jetbrains.rd.ide.model.CreationSide
import com.jetbrains.rd.ide.model.DocumentsOperationModel
import com.jetbrains.rd.ide.model.KernelAwareTextControlId
import com.jetbrains.rd.ide.model.PatchEngineTextControlModel
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.ide.model.RdDocumentModel
import com.jetbrains.rd.ide.model.RequestResponseModel
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.model.TextControlLocation
import com.jetbrains.rd.ide.model.TextControlModel
import com.jetbrains.rd.ide.model.documentsOperationModel
import com.jetbrains.rd.ide.requests.RdPatchEngine
import com.jetbrains.rd.platform.client.getProjectSession
import com.jetbrains.rd.platform.rdProjectId
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.platform.util.idea.toEditorKind
import com.jetbrains.rd.platform.util.idea.toLocation
import com.jetbrains.rd.protocol.AppExtListener
import com.jetbrains.rd.util.addUnique
import com.jetbrains.rd.util.getOrCreate
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.intersect
import com.jetbrains.rd.util.threading.coroutines.launch
import com.jetbrains.rdserver.core.protocol
import com.jetbrains.rdserver.document.BackendDocumentHost
import com.jetbrains.rdserver.document.BackendDocumentHostListener
import com.jetbrains.rdserver.document.BackendProjectAwareDocumentExtensionsProvider
import com.jetbrains.rdserver.requests.getEngine
import kotlinx.coroutines.delay
import org.jetbrains.annotations.ApiStatus
import java.util.HashMap
import java.util.concurrent.ConcurrentMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * One instance per client session; every binding it performs must carry that session's client id,
 * and each entry point checks this before touching state.
 */
open class BackendEditorHost(protected val session: ClientAppSession) : LifetimedService() {
  /**
   * Registered for the request/response extension of the documents model, so the client can ask
   * for editor states of a set of text control ids.
   */
  class MyProtocolListener : AppExtListener<DocumentsOperationModel, RequestResponseModel> {
    override fun extensionCreated(lifetime: Lifetime, session: ClientAppSession, parent: DocumentsOperationModel, model: RequestResponseModel) {
      if (LOG.isTraceEnabled) LOG.trace("[service] MyProtocolListener\$extensionCreated: subscribe on `getEditorStates`")
      // The handler keeps the caller's client id when it suspends, and delegates to
      // getEditorStates for this session.
      model.getEditorStates.setSuspendPreserveClientId { _, ids ->
        getEditorStates(session, ids)
      }
    }
  }

  /**
   * Reacts to each document bound for a session by watching its textControls map, so every text
   * control the model holds gets a backend editor and a synchronizer.
   */
  class MyDocumentHostListener : BackendDocumentHostListener {
    override fun documentBound(lifetime: Lifetime,
                               session: ClientAppSession,
                               documentId: RdDocumentId,
                               model: RdDocumentModel,
                               document: Document) {
      if (LOG.isTraceEnabled) LOG.trace("[service] MyDocumentHostListener\$documentBound: subscribe on `textControls` model")
      // The callback runs once per key added to textControls; textControlModelLifetime ends when
      // that key is removed or the document binding ends.
      model.textControls.view(lifetime) { textControlModelLifetime, textControlId, textControlModel ->
        WriteIntentReadAction.run(Runnable {
          if (LOG.isTraceEnabled) LOG.trace("[file] MyDocumentHostListener\$documentBound\$textControls.view called")

          // Returns the synchronized editor for this id if one exists, then a stashed editor, then
          // the editor bindEditor is binding, and opens a new editor only when none of those
          // apply.
          val backendEditor = getInstance(session).ensureBackendEditorCreated(textControlModelLifetime, textControlId) as EditorImpl
          // A synchronizer already attached for this session means the editor is bound, so
          // returning here keeps listeners and the synchronizer from being attached a second time.
          if (backendEditor.synchronizerForSession(session) != null) return@Runnable

          // Ends when the editor is disposed or the session ends. For editors created by
          // openEditor, the model lifetime passed there releases the editor, which in turn ends
          // this lifetime.
          val backendEditorLifetime = backendEditor.disposable.createLifetime() intersect session.lifetime
          // Listeners also stop once the text control leaves the model, even when the editor
          // outlives it.
          val editorLifetime = backendEditorLifetime intersect textControlModelLifetime

          SlowOperations.knownIssue("IJPL-162963").use {
            getInstance(session).attachEditorListeners(
              editorLifetime = editorLifetime,
              editor = backendEditor,
              textControlId = textControlId,
              textControlModel = textControlModel
            )
          }

          // Cleanup is tied to the editor's own lifetime instead of the model lifetime, so the
          // client hears about the release whenever the backend editor goes away.
          backendEditorLifetime.onTermination {
            if (LOG.isTraceEnabled) LOG.trace("[file] backendEditorLifetime terminated: textControlId=${textControlId.toDebugString()}")

            val documentsOperationModel = session.protocol.documentsOperationModel
            // The document entry is dropped only when this call removed the last text control.
            // Example: with two controls, removing one leaves one, so the document stays; removing
            // the second empties the map and removes the document.
            if (model.textControls.remove(textControlId) != null && model.textControls.isEmpty()) {
              documentsOperationModel.documents.remove(textControlId.documentId)
            }
            // Fired even when the id was already gone from textControls.
            documentsOperationModel.hostReleasedEditor.fire(textControlId)
          }
        })
      }
    }
  }

  companion object {
    /**
     * Fails instead of returning null, so callers may assume the service exists for any session
     * they hold.
     */
    fun getInstance(session: ClientAppSession): BackendEditorHost = session.getService(BackendEditorHost::class.java)
                                                                    ?: error("Can't find service for $session")

    /**
     * Should be set ONLY for top level editors.
     * For embedded one the value will be ignored
     */
    private var Editor._textControlModel: TextControlModel? by userData()

    /**
     * Text control id of an editor whose binding is deferred.
     */
    private var Editor._deferredBoundTextControlId: TextControlId? by userData()

    @Deprecated(
      "Use version with explicit session",
      level = DeprecationLevel.WARNING,
      replaceWith = ReplaceWith("synchronizerForSession()",
        "com.jetbrains.rdserver.editors.BackendEditorHost.Companion.synchronizerForSession"))
    @get:ApiStatus.ScheduledForRemoval
    val Editor.synchronizer: BackendEditorSynchronizer?
      get() {
        // Uses the session that is current on this thread, so the result depends on the calling
        // context.
        val session = ClientSessionsUtil.getCurrentSession(application)
        return synchronizerForSession(session)
      }

    @ApiStatus.Internal
    fun Editor.synchronizerForSession(session: ClientAppSession = ClientSessionsUtil.getCurrentSession(application)): BackendEditorSynchronizer? {
      val synchronizerHolder = session.getService(BackendEditorSynchronizerHolder::class.java) ?: error("Can't find service for $session")

      // Returns null when the top-level editor has no synchronizer in this session, for example
      // before binding or after its lifetime ended.
      return synchronizerHolder.getSynchronizer(InjectedLanguageEditorUtil.getTopLevelEditor(this))
    }

    @JvmName("synchronizerOf")
    fun synchronizerForSession(editor: Editor, session: ClientAppSession): BackendEditorSynchronizer? = editor.synchronizerForSession(session)

    /**
     * Read from the top-level editor because attachEditorListeners stores the model only on the
     * editor it binds.
     */
    val Editor.textControlModel: TextControlModel?
      get() = InjectedLanguageEditorUtil.getTopLevelEditor(this)._textControlModel

    @JvmName("textControlModelOf")
    fun getTextControlModel(editor: Editor): TextControlModel? = editor.textControlModel

    @JvmName("textControlModelOfEditor")
    fun Editor.getTextControlModel(): TextControlModel? = textControlModel

    @Deprecated(
      "Use version with explicit session",
      level = DeprecationLevel.WARNING,
      replaceWith = ReplaceWith("textControlIdForSession()",
        "com.jetbrains.rdserver.editors.BackendEditorHost.Companion.textControlIdForSession"))
    @get:ApiStatus.ScheduledForRemoval
    val Editor.textControlId: TextControlId?
      get() {
        val topLevelEditor = InjectedLanguageEditorUtil.getTopLevelEditor(this)
        val session = ClientSessionsUtil.getCurrentSession(application)
        val synchronizerHolder = session.getService(BackendEditorSynchronizerHolder::class.java) ?: error("Can't find service for $session")
        // Prefers the live synchronizer's id; if there is none, falls back to an id recorded for
        // deferred binding, and returns null when neither exists.
        return synchronizerHolder.getSynchronizer(topLevelEditor)?.let { editorSynchronizer ->
          editorSynchronizer.textControlId
        } ?: topLevelEditor._deferredBoundTextControlId
      }

    @ApiStatus.Internal
    fun Editor.textControlIdForSession(session: ClientAppSession = ClientSessionsUtil.getCurrentSession(application)): TextControlId? {
      // Same lookup as textControlId, but against the given session instead of the current one.
      val topLevelEditor = InjectedLanguageEditorUtil.getTopLevelEditor(this)
      val synchronizerHolder = session.getService(BackendEditorSynchronizerHolder::class.java) ?: error("Can't find service for $session")
      return synchronizerHolder.getSynchronizer(topLevelEditor)?.let { editorSynchronizer ->
        editorSynchronizer.textControlId
      } ?: topLevelEditor._deferredBoundTextControlId
    }

    @JvmName("textControlIdOf")
    fun textControlIdForSession(editor: Editor, session: ClientAppSession): TextControlId? = editor.textControlIdForSession(session)
  }

  /**
   * Resolves only editors whose synchronizer is registered in this host; anything else gives null.
   */
  fun tryGetOwnRemoteEditor(textControlId: TextControlId): Editor? =
    tryGetSynchronizer(textControlId)?.editor

  fun tryGetSynchronizer(textControlId: TextControlId): BackendEditorSynchronizer? = idToSynchronizersMap[textControlId]

  private val documentHost get() = BackendDocumentHost.getInstance(session)

  /**
   * Set only for the duration of bindEditor's binding step, so the textControls view callback can
   * pick up the editor being bound instead of opening a new one.
   */
  private var currentlyBindingEditor: Editor? = null
  /**
   * Checked before currentlyBindingEditor; a hit is removed from the map, so each stashed editor
   * is reused at most once.
   */
  private var currentlyStashedEditors: ConcurrentMap<TextControlId, Editor> = ConcurrentCollectionFactory.createConcurrentMap()
  /**
   * Counts of recently unbound editors; each count is decremented again after a registry-configured delay.
   */
  internal val recentlyUnboundEditors: ConcurrentMap<TextControlId, AtomicInteger> = ConcurrentCollectionFactory.createConcurrentMap()
  /**
   * Each id is added with addUnique scoped to the editor lifetime, so the entry goes away when
   * that lifetime ends.
   */
  private val idToSynchronizersMap = HashMap<TextControlId, BackendEditorSynchronizer>()

  /**
   * Rejects ids of other clients with IllegalArgumentException before any lookup, so one session
   * never adopts another client's text control.
   */
  private fun ensureBackendEditorCreated(lifetime: Lifetime,
                                         textControlId: TextControlId): Editor =
    if (textControlId.clientId != session.clientId.value) {
      throw IllegalArgumentException("ClientId mismatch. session: ${session.clientId}, editor: ${textControlId.clientId}")
    } else {
      if (LOG.isTraceEnabled) LOG.trace("ensureBackendEditorCreated for editor $textControlId under ${ClientId.current}")
      tryGetOwnRemoteEditor(textControlId) ?:
      (currentlyStashedEditors.remove(textControlId) ?: currentlyBindingEditor)
        ?.also {
          // A reused editor must show the same document the id refers to; a mismatch means two
          // bindings overlapped and fails with IllegalArgumentException.
          require(it.document == documentHost.getDocument(textControlId.documentId)) {
            "Simultaneous binding of editors for different documents"
          }
        } ?: run {
        // Tab editors are expected to exist already; reaching here for one logs an error but still
        // opens an editor.
        LOG.assertTrue(textControlId.kind != TextControlLocation.EditorTab,
                       "Requiring editor tab creation. ${textControlId.toDebugString()}")
        openEditor(lifetime, textControlId)
      }
    }

  /**
   * Creates a fresh editor for an id that no existing editor serves, and releases it when the
   * given lifetime ends.
   */
  private fun openEditor(lifetime: Lifetime, textControlId: TextControlId): Editor {
    if (LOG.isTraceEnabled) LOG.trace("Opening a new editor for $textControlId under ${ClientId.current}")
    val factory = EditorFactory.getInstance()

    val document = documentHost.getDocument(textControlId.documentId)
    val editorKind = textControlId.kind.toEditorKind()

    // Null for documents with no backing file, which selects the document-only createEditor
    // overload below.
    val file = FileDocumentManager.getInstance().getFile(document)

    // With no project id, or no matching project session, the editor is created without a project.
    val projectSession = textControlId.projectId?.let { session.getProjectSession(it) }
    val project = projectSession?.project

    // Created under the session's client id, so the editor factory and its listeners attribute the
    // new editor to that client.
    val editor = ClientId.withClientId(session.clientId) {
      if (file != null) {
        factory.createEditor(document, project, file, false, editorKind)
      }
      else {
        factory.createEditor(document, project, editorKind)
      }
    }.apply {
      // Copies the kernel editor id into the editor's user data; other id types only log an error,
      // and the editor is returned without it.
      when (textControlId) {
        is KernelAwareTextControlId -> {
          putUserData(KERNEL_EDITOR_ID_KEY, EditorId.deserializeFromString(textControlId.kernelEditorId))
        }
        else -> {
          LOG.error("Given $textControlId is not KernelAwareTextControlId, but in RD scenario it should be")
        }
      }
    }

    // Marks the component as showing so that showing checks treat it as displayed.
    UIUtil.markAsShowing(editor.component, true)

    // Releases the editor when the model lifetime ends; an editor that is already disposed is only
    // reported with a warning and a stack trace.
    lifetime.onTermination {
      if (editor.isDisposed) {
        LOG.warn("Trying to dispose an already disposed editor. id=$textControlId", Throwable())
      }
      else ClientId.withClientId(session.clientId) {
        // Checked again inside the client-id scope before releasing.
        if (!editor.isDisposed) {
          EditorFactory.getInstance().releaseEditor(editor)
        }
      }
    }

    return editor
  }

  /**
   * Makes an editor known to the client: binds its document, creates a text control model for it,
   * and returns the new id; an editor that is already bound just returns its existing id.
   */
  fun bindEditor(editor: Editor, manualBind: Boolean = false): TextControlId {
    // Only editors owned by the local client or by this session may be bound here.
    require(clientId(editor).let { it == ClientId.localId || it == session.clientId }) {
      "ClientId mismatch. Trying to bind foreign (${editor.synchronizerForSession(session)?.textControlId?.toDebugString()}, ${clientId(editor)}) to ${session.clientId}"
    }

    // Covers both a live synchronizer and a deferred id, so repeated calls never create a second
    // text control.
    editor.textControlIdForSession(session)?.let { return it }

    // All model changes below are made in one accumulating patch-engine session with
    // ChangeReason.INIT and are released by use when the block exits.
    return session.getEngine().openAccumulatingSession(
      true,
      "Creating text control",
      ChangeReason.INIT,
      null
    ).use { it: RdPatchEngine.ChangeAccumulatingSessionToken ->
      with(it.session.changeScope) {

        // Binds the document first, because the text control id and model both need the document
        // id and its model.
        val documentId = documentHost.bindDocument(
          editor.document,
          BackendProjectAwareDocumentExtensionsProvider.getAllExtensions(
            session,
            editor.project,
            editor.document))

        val documentSynchronizer  = documentHost.tryGetSynchronizer(documentId)
        val documentModel         = documentSynchronizer!!.modelDocument
        val location              = editor.editorKind.toLocation()

        // The tab index is one past the highest index this client already has at the same
        // location. Example: existing indices 0 and 2 give 3; with no matching controls the index
        // is 1.
        val textControlId: TextControlId = KernelAwareTextControlId(editor.editorId().serializeToString(),
                                                                    documentId,
                                                                    documentModel.textControls.keys
                                                                      .filter {
                                                                        it.kind == location
                                                                                && it.clientId == session.clientId.value
                                                                      }
                                                                      .maxOfOrNull { tc -> tc.tabIndex + 1 } ?: 1,
                                                                    location,
                                                                    session.clientId.value,
                                                                    editor.project?.rdProjectId)

        try {
          // Binding is not reentrant: a nested bindEditor during this step fails instead of
          // overwriting the editor the view callback will look up.
          require(currentlyBindingEditor == null) { "trying to bind $editor during binding of $currentlyBindingEditor" }
          currentlyBindingEditor = editor
          LOG.info("<BACKEND> Removing keepalive for document $documentId -- going from 0 to 1 text controls")
          // A document with a text control no longer needs its keepalive id, so the id is removed
          // from the set if present.
          if (session.protocol.documentsOperationModel.keepAliveDocumentIds.remove(documentId)) {
            LOG.debug("<BACKEND> Removed keepalive for document $documentId")
          }

          val textControls = documentModel.textControls
          // The model is added only when the id is missing, so a repeated bind does not replace a
          // model the client may already hold.
          if (textControls[textControlId] == null) {
            LOG.info("Adding ${textControlId.toDebugString()} to the model")
            if (LOG.isTraceEnabled) LOG.trace("[file] bindEditor: Set new `textControlId=<look in prev log line>` to `documentModel.textControls` map")

            val editorExtensions = BackendEditorExtensionsProvider.EP_NAME.extensions.flatMap {
              it.getExtensions(session, editor)
            }.toTypedArray()

            // Marked as created on the backend and made read-only when the editor is a viewer.
            // Extensions are collected from every BackendEditorExtensionsProvider for this session
            // and editor.
            val model = PatchEngineTextControlModel(null, CreationSide.Backend, editorExtensions,
                                                    manualBind = manualBind).apply {
              isReadonly.set(editor.isViewer)
            }
            textControls[textControlId] = model
          }

          // attachEditorListeners assigns the session's client id, so this check fails if adding
          // the model did not lead to the editor being bound during this call.
          require(clientId(editor) == session.clientId) { "Editor wasn't bound. ${textControlId.toDebugString()}" }
          Utils.markAsModalContext(editor.component, false)
          textControlId
        }
        finally {
          // Cleared even on failure, so a failed bind cannot block later ones.
          currentlyBindingEditor = null
        }
      }
    }
  }

  /**
   * Wires a bound editor to its text control model, and undoes every registration when
   * editorLifetime ends. Overridable, but the same client-id check applies.
   */
  protected open fun attachEditorListeners(editorLifetime: Lifetime,
                                           editor: Editor,
                                           textControlId: TextControlId,
                                           textControlModel: TextControlModel
  ) {
    if (textControlId.clientId != session.clientId.value) {
      throw IllegalArgumentException("ClientId mismatch. session: ${session.clientId}, editor: ${textControlId.clientId}")
    } else {
      // Listeners below are registered against this disposable, which is disposed when
      // editorLifetime ends.
      val textControlDisposable = editorLifetime.createNestedDisposable("attachEditorListeners: $textControlModel")

      // The synchronizer is registered by id only for editorLifetime, so tryGetSynchronizer stops
      // finding it once the binding ends.
      val editorSynchronizer = createSynchronizer(editorLifetime, textControlId, textControlModel, editor).apply {
        idToSynchronizersMap.addUnique(editorLifetime, textControlId, this)
      }

      // The id is now served by the synchronizer, so the deferred id is cleared to keep the two
      // from disagreeing.
      editor._textControlModel = textControlModel
      ClientEditorManager.assignClientId(editor, session.clientId)
      session.getService(BackendEditorSynchronizerHolder::class.java).let { synchronizerHolder ->
      if (synchronizerHolder != null)
        synchronizerHolder.setSynchronizer(editor, editorSynchronizer)
      else
        error("Can't find service for $session")
      }
      editor.remoteEditorData = RemoteEditorData()
      editor._deferredBoundTextControlId = null

      // Reverses the assignments above. getServiceIfCreated avoids creating the holder service
      // during teardown. The id is then recorded as recently unbound.
      editorLifetime.onTermination {
        editor._textControlModel = null
        ClientEditorManager.assignClientId(editor, null)
        session.getServiceIfCreated(BackendEditorSynchronizerHolder::class.java)?.removeSynchronizer(editor)
        editor.remoteEditorData = null

        addRecentlyUnboundEditor(textControlId)
      }

      // Forwards the client's visible range into remoteEditorData as a ProperTextRange; this
      // relies on remoteEditorData having been set above.
      textControlModel.visibleRange.advise(editorLifetime) { range ->
        val textRange = ProperTextRange(range.startOffset, range.endOffset)
        editor.remoteEditorData!!.visibleRange.set(textRange)
      }

      // Listener-based syncing applies only when isRhizomeAdEnabled is false; otherwise no
      // selection, caret, document or scroll listener is added here.
      if (!isRhizomeAdEnabled) {
        editor.selectionModel.addSelectionListener(editorSynchronizer, textControlDisposable)
        editor.caretModel.addCaretActionListener(editorSynchronizer, textControlDisposable)
        editor.caretModel.addCaretListener(editorSynchronizer, textControlDisposable)

        editor.document.addDocumentListener(editorSynchronizer, textControlDisposable)

        // State is synced unless the model explicitly asks not to; an unset value counts as sync.
        if (textControlModel.doNotSyncState.valueOrNull != true) {
          editorSynchronizer.sendInitialCaretState()
          editorSynchronizer.startSyncEditorSettingsToModel(textControlDisposable)
          editorSynchronizer.startSyncEditorStateToModel(textControlDisposable)
        }

        (editor.scrollingModel as? ScrollingModelImpl)?.addScrollRequestListener(editorSynchronizer, textControlDisposable)
      }

      // Ends the scroll tracking that MyEditorFactoryListener started when the editor was created,
      // and hands the tracked state to the synchronizer.
      EditorScrollingAccumulator.finishTracking(editor, editorSynchronizer)

      // Set only after listeners and registrations are in place, telling the client that events
      // can now be sent.
      textControlModel.backendReadyForEvents.set(true)

      val publisher = application.messageBus.syncPublisher(BackendEditorHostListener.TOPIC)
      val projectSession = textControlId.projectId?.let { session.getProjectSession(it) }
      // The id's project, the editor's project and the resolved project session must all agree
      // before listeners are told about the bound editor.
      require(textControlId.projectId == editor.project?.rdProjectId
              && projectSession?.project?.rdProjectId == textControlId.projectId) {
        "textControlId.projectId: ${textControlId.projectId}, editor.project?.rdProjectId: ${editor.project?.rdProjectId}, projectSession?.project?.rdProjectId: ${projectSession?.project?.rdProjectId}"
      }
      publisher.editorBound(editorLifetime, session, projectSession, textControlId, textControlModel, editor)
    }
  }

  /**
   * Builds the synchronizer from the document's synchronizer and the session's patch engine. It
   * fails if the document was never bound in this session.
   */
  private fun createSynchronizer(editorLifetime: Lifetime,
                                 textControlId: TextControlId,
                                 textControlModel: TextControlModel,
                                 editor: Editor,
  ): BackendEditorSynchronizer {
    if (textControlId.clientId != session.clientId.value) {
      throw IllegalArgumentException("ClientId mismatch. session: ${session.clientId}, editor: ${textControlId.clientId}")
    } else {
      val documentSynchronizer = documentHost.tryGetSynchronizer(editor.document) ?:
        error("Document synchronizer is null")
      val projectSession = session.getProjectSession(textControlId.projectId)

      // A project mismatch is only reported; the synchronizer is still created with the resolved
      // project session.
      LOG.assertTrue(projectSession?.project == editor.project,
                     "projectSession.project: ${projectSession?.project}, editorProject: ${editor.project}")

      return BackendEditorSynchronizer(editorLifetime,
                                       session,
                                       projectSession,
                                       editor,
                                       textControlId,
                                       textControlModel,
                                       documentSynchronizer,
                                       session.getEngine())
    }
  }

  /**
   * Increments a per-id counter now and schedules a decrement after the registry delay, 5000 ms by
   * default. Example: two unbinds within that window raise the count to 2, and it returns to 0
   * after both delays.
   */
  private fun addRecentlyUnboundEditor(textControlId: TextControlId) {
    recentlyUnboundEditors.getOrCreate(textControlId) { AtomicInteger(0) }.getAndIncrement()
    val removeDelay = Registry.intValue("rd.server.recent.unbound.delay", 5_000).toDuration(DurationUnit.MILLISECONDS)
    // Runs on the service lifetime, so pending decrements are dropped if the service ends first.
    serviceLifetime.launch {
      delay(removeDelay)

      // Entries are never removed, so a count that drops back to zero remains in the map.
      val textControlIdFreq = recentlyUnboundEditors[textControlId]
      if (textControlIdFreq == null) {
        LOG.warn("Failed to get textControlId from recentlyUnboundEditors map. textControlId: ${textControlId.toDebugString()}")
      } else {
        textControlIdFreq.decrementAndGet()
      }
    }
  }

  /**
   * True while at least one unbind of this id is still within its delay window.
   */
  @ApiStatus.Internal
  fun isRecentlyUnbound(textControlId: TextControlId): Boolean {
    val recentlyUnboundCount = recentlyUnboundEditors[textControlId]?.get() ?: 0
    return recentlyUnboundCount > 0
  }

  /**
   * Starts scroll tracking for editors created under a non-local client id; attachEditorListeners
   * finishes it when the editor is bound.
   */
  class MyEditorFactoryListener : EditorFactoryListener {
    override fun editorCreated(event: EditorFactoryEvent) {
      if (ClientId.isCurrentlyUnderLocalId) return
      EditorScrollingAccumulator.startTracking(event.editor)
    }
  }
  /**
   * Per-session map from editor to synchronizer, used by the Editor extension lookups. Entries are
   * added and removed by attachEditorListeners and its termination handler.
   */
  class BackendEditorSynchronizerHolder(private val session: ClientAppSession) {
    /**
     * A concurrent map, so lookups from other threads see bindings made here.
     */
    private val holder: ConcurrentMap<Editor, BackendEditorSynchronizer> = ConcurrentCollectionFactory.createConcurrentMap()

    fun getSynchronizer(editor: Editor): BackendEditorSynchronizer? = holder[editor]

    fun setSynchronizer(editor: Editor, synchronizer: BackendEditorSynchronizer) {
      holder[editor] = synchronizer
    }

    fun removeSynchronizer(editor: Editor) {
      holder.remove(editor)
    }
  }
}
