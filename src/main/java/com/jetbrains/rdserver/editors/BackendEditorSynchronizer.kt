/*
 * Mirrors one backend editor's carets, selections, scroll requests, settings, editor state and
 * header component into a frontend text control model. Local caret and selection events build an
 * RdCaretState and compare it with the last known state. When it differs, they send it through the
 * PatchEngine as a change or a snapshot, with expected and updated editor versions and the
 * expected document version. States coming from the frontend are applied with dontSendChange set,
 * so the listeners do not echo them back. All-carets actions and local document edits are
 * bracketed by SequentialLifetimes that postpone or wrap caret sends. Settings and editor-state
 * properties are written into model maps once and then kept current by state listeners.
 */
package com.jetbrains.rdserver.editors

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.Disposable
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.command.CommandProcessor
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.editor.CaretActionListener
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.LogicalPosition
import com.intellij.openapi.editor.ScrollType
import com.intellij.openapi.editor.actionSystem.DocCommandGroupId
import com.intellij.openapi.editor.event.CaretEvent
import com.intellij.openapi.editor.event.CaretListener
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.editor.event.SelectionEvent
import com.intellij.openapi.editor.event.SelectionListener
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.editor.impl.ScrollRequestListener
import com.intellij.openapi.editor.impl.SettingsImpl
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.editor.state.ObjectStateProperty
import com.intellij.openapi.editor.state.ObservableState
import com.intellij.openapi.editor.state.ObservableStateListener
import com.intellij.openapi.editor.state.StateProperty
import com.intellij.openapi.editor.state.TransferableObjectStateProperty
import com.intellij.openapi.editor.state.TransferableProperty
import com.intellij.openapi.fileEditor.ex.IdeDocumentHistory
import com.intellij.openapi.rd.createLifetime
import com.intellij.util.application
import com.jetbrains.rd.ide.document.DocumentSynchronizer
import com.jetbrains.rd.ide.document.PatchEngineDocumentSynchronizer
import com.jetbrains.rd.ide.editor.EditorVersionHolder
import com.jetbrains.rd.ide.editor.applyStateTo
import com.jetbrains.rd.ide.editor.assertSameCaretState
import com.jetbrains.rd.ide.editor.computeHash
import com.jetbrains.rd.ide.editor.createModelCaretState
import com.jetbrains.rd.ide.editor.headerComponentExtension
import com.jetbrains.rd.ide.editor.initialEditorVersion
import com.jetbrains.rd.ide.editor.setId
import com.jetbrains.rd.ide.editor.toDebugString
import com.jetbrains.rd.ide.model.BorderPropertyValueModel
import com.jetbrains.rd.ide.model.ChangeReason
import com.jetbrains.rd.ide.model.CharSequencePropertyValueModel
import com.jetbrains.rd.ide.model.ColorPropertyValueModel
import com.jetbrains.rd.ide.model.RdCaretId
import com.jetbrains.rd.ide.model.RdCaretState
import com.jetbrains.rd.ide.model.RdCaretStateChange
import com.jetbrains.rd.ide.model.RdCaretStateSnapshot
import com.jetbrains.rd.ide.model.RdDocumentVersion
import com.jetbrains.rd.ide.model.RdEditorChange
import com.jetbrains.rd.ide.model.RdEditorVersion
import com.jetbrains.rd.ide.model.RdFeatureItem
import com.jetbrains.rd.ide.model.RdPatchDocumentVersion
import com.jetbrains.rd.ide.model.RdPatchEditorVersion
import com.jetbrains.rd.ide.model.RdScrollingRequest
import com.jetbrains.rd.ide.model.RdSelectionChangeBase
import com.jetbrains.rd.ide.model.ScrollKind
import com.jetbrains.rd.ide.model.ScrollingInfo
import com.jetbrains.rd.ide.model.TextAttributesPropertyValueModel
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.model.TextControlModel
import com.jetbrains.rd.ide.requests.PatchEngine
import com.jetbrains.rd.ide.requests.updatingChange
import com.jetbrains.rd.platform.colors.toModel as toColorModel
import com.jetbrains.rd.platform.daemon.toModel as toAttributesModel
import com.jetbrains.rd.platform.internal.InsideRecoveryStatusService
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.SequentialLifetimes
import com.jetbrains.rd.util.lifetime.intersect
import com.jetbrains.rd.util.string.printToString
import com.jetbrains.rdclient.ui.bindableUi.views.utils.toModel as toBorderModel
import com.jetbrains.rdserver.ui.converters.TrackOptions
import com.jetbrains.rdserver.ui.converters.toBeModel
import com.jetbrains.rdserver.ui.converters.toDirectTransferModel
import java.awt.Color
import java.beans.PropertyChangeEvent
import java.beans.PropertyChangeListener
import java.util.concurrent.atomic.AtomicLong
import javax.swing.JComponent
import javax.swing.border.Border

private val logger = Logger.getInstance(BackendEditorSynchronizer::class.java)

/**
 * Object-state properties sync only when their value was overridden or the property is marked
 * always-transfer; any other transferable property always syncs.
 */
private fun TransferableProperty<*>.shouldSyncToFrontend(): Boolean = when (this) {
  is ObjectStateProperty<*> -> isValueOverridden || (this is TransferableObjectStateProperty<*> && alwaysTransfer)
  else -> true
}

/**
 * Opens a user accumulating session and pushes expectations in order: the old editor version, then
 * the new one as updated only when updatingChange says so, then the document version. After that
 * it pushes the payload as a feature or a plain change, and use closes the session afterwards.
 */
private fun PatchEngine.sendChange(change: RdEditorChange, changeReason: ChangeReason, oldVersion: RdEditorVersion, newVersion: RdEditorVersion, documentVersion: RdDocumentVersion, uniqueId: String) {
  openAccumulatingSession(true, "Send editor change", changeReason, null).use { changeAccumulatingSessionToken ->
    with (changeAccumulatingSessionToken.session.changeScope) {
      val editorId = change.editorId
      pushExpected(RdPatchEditorVersion(oldVersion, editorId))
      if (change.updatingChange(oldVersion, newVersion)) {
        pushUpdated(RdPatchEditorVersion(newVersion, editorId))
      }
      pushExpected(RdPatchDocumentVersion(documentVersion, uniqueId, change.editorId.documentId))

      when (change) {
        is RdFeatureItem -> pushFeature(change)
        else -> pushChange(change)
      }
    }
  }
}

/**
 * The when is exhaustive over the enum, so adding a ScrollType constant makes this fail to compile
 * until a branch is added.
 */
private fun ScrollType.toScrollKind(): ScrollKind = when (this) {
  ScrollType.RELATIVE -> ScrollKind.Relative
  ScrollType.CENTER -> ScrollKind.Center
  ScrollType.MAKE_VISIBLE -> ScrollKind.Smart
  ScrollType.CENTER_UP -> ScrollKind.UpperHalf
  ScrollType.CENTER_DOWN -> ScrollKind.LowerHalf
}

class BackendEditorSynchronizer(
  textControlLifetime: Lifetime,
  val appSession: ClientAppSession,
  val projectSession: ClientProjectSession?,
  val editor: Editor,
  val textControlId: TextControlId,
  private val textControlModel: TextControlModel,
  documentSynchronizer: DocumentSynchronizer,
  private val engine: PatchEngine
): CaretListener, CaretActionListener, SelectionListener, ScrollRequestListener, DocumentListener, PropertyChangeListener {


  /**
   * Advances on every sent or received caret state; scroll requests reuse the current value
   * without advancing it.
   */
  private val versionHolder = EditorVersionHolder(initialEditorVersion)
  /**
   * Caret ids take the value after increment, so with no initial state the first caret created
   * gets number 1.
   */
  private val idNumberCounter = AtomicLong()

  /**
   * Last caret state known to match the frontend: CHANGE mode sends it as the old side, and new
   * states equal to it are dropped unless forced.
   */
  private var oldState: RdCaretState
  /**
   * Set while a received state is applied, so listener callbacks neither send it back nor assign
   * new ids to carets it creates.
   */
  var dontSendChange: Boolean = false
  /**
   * Caret state captured when an all-carets action starts; the first send request inside the
   * action sends it and clears the field, and later requests in the same action send nothing.
   */
  private var postponedState: RdCaretState? = null
  /**
   * A lifetime that is alive between beforeAllCaretsAction and afterAllCaretsAction; while it is
   * alive, sendCaretState postpones sends.
   */
  private val allCaretsActionLifetimes = SequentialLifetimes(textControlLifetime)
  /**
   * Lifetime of one local document edit; it owns the accumulating session opened before the edit.
   */
  private val documentChangesLifetimes = SequentialLifetimes(textControlLifetime)
  /**
   * The cast requires a patch-engine synchronizer; any other kind makes construction throw
   * ClassCastException.
   */
  private val documentSynchronizer = documentSynchronizer as PatchEngineDocumentSynchronizer

  val documentSynchronizerVersion: RdDocumentVersion get() = documentSynchronizer.version
  private val documentUniqueIdOrBlank: String get() = documentSynchronizer.uniqueIdOrBlank
  val version: RdEditorVersion get() = versionHolder.version

  private val isInsideAllCaretsAction: Boolean get() = !allCaretsActionLifetimes.isTerminated

  init {
    val initialState = textControlModel.initialState
    // With no initial state, each existing caret gets a fresh client id and the current carets
    // become the baseline. With one, the counter is moved past the largest id: primary 3 and
    // carets 3 and 7 give addAndGet(8), so the next id is 9. The state is then applied to the
    // editor.
    if (initialState == null) {
      editor.caretModel.allCarets.forEach {
        it.setId(createNextId(isClient = true))
      }
      val createdState = createModelCaretState(editor.caretModel, documentSynchronizerVersion)
      oldState = createdState
    }
    else {
      val state = initialState.caretState
      val currentMax = initialState.caretState.run { maxOf(primaryCaretId.number, carets.maxOfOrNull { it.id.number } ?: 0L) }
      idNumberCounter.addAndGet(currentMax + 1)
      applyStateTo(state, editor)
      oldState = state
    }
  }

  private fun createNextId(isClient: Boolean): RdCaretId = RdCaretId(isClient, idNumberCounter.incrementAndGet())

  override fun caretAdded(e: CaretEvent) = diagnostics("caretAdded") {
    if (!dontSendChange) {
      // Locally added carets get a fresh non-client id; while a received state is being applied,
      // the caret keeps whatever id it already has.
      e.caret!!.setId(createNextId(isClient = false))
    }
    sendCaretStateChange()
  }

  override fun caretRemoved(e: CaretEvent) = diagnostics("caretRemoved") {
    sendCaretStateChange()
  }

  override fun caretPositionChanged(e: CaretEvent) = diagnostics("caretPositionChanged") {
    sendCaretStateChange()
  }

  override fun selectionChanged(e: SelectionEvent) = diagnostics("selectionChanged") {
    sendCaretStateChange()
  }

  override fun beforeAllCaretsAction() {
    // Only actions on the EDT are tracked; the after-side check matches this one, so the begin and
    // end calls stay paired.
    if (!application.isDispatchThread) return
    // At the start of the action the current state is captured. When the lifetime ends, a forced
    // snapshot of the final state is sent only if the captured state was already used by a send
    // inside the action, and the field is then cleared either way.
    allCaretsActionLifetimes.next().bracketIfAliveEx(
      {
        postponedState = createModelCaretState(editor.caretModel, documentSynchronizerVersion)
      },
      {
        if (postponedState == null) sendCaretStateSnapshot(force = true)
        postponedState = null
      })
  }

  override fun afterAllCaretsAction() {
    if (!application.isDispatchThread) return
    allCaretsActionLifetimes.terminateCurrent()
  }

  override fun beforeDocumentChange(event: DocumentEvent) {
    // Edits that arrive from the frontend are not wrapped; only local edits get their own
    // accumulating session.
    if (documentSynchronizer.isReceivingChange) return
    diagnostics("beforeDocumentChanged") {
      // Before a local edit, an accumulating session is opened and a forced document-wrap snapshot
      // is sent. When documentChanged ends the lifetime, a second forced snapshot is sent in the
      // same session, and use then closes it, so the caret states from before and after the edit
      // go with the text change.
      documentChangesLifetimes.next().bracketIfAliveEx({
                                                         engine.openAccumulatingSession(isUser = true, "PatchEngineEditorSynchronizer::documentChange", changeReason = ChangeReason.DOCUMENT_CHANGE).also {
                                                                                                                                                                                                                                                       sendCaretState(SendingMode.DOCUMENT_WRAP_SNAPSHOT, true)
                                                         }
                                                       },
                                                       { acs ->
                                                         acs.use { sendCaretState(SendingMode.DOCUMENT_WRAP_SNAPSHOT, true) }
                                                       })
    }
  }

  override fun documentChanged(event: DocumentEvent) = diagnostics("documentChanged") {
      // Ending the lifetime opened in beforeDocumentChange sends the second snapshot and closes
      // the session.
      documentChangesLifetimes.terminateCurrent()
  }

  fun sendInitialCaretState() {
    val change = RdCaretStateSnapshot(
      false,
      oldState,
      textControlId
    )

    // Bumps the editor version for the baseline state and sends it as a non-wrapping snapshot with
    // reason INIT.
    val (oldVersion, newVersion) = versionHolder.incrementVersion(oldState)
    engine.sendChange(change, ChangeReason.INIT, oldVersion, newVersion, documentSynchronizerVersion, documentUniqueIdOrBlank)
  }

  private fun sendCaretStateChange() = sendCaretState(SendingMode.CHANGE, force = false)
  private fun sendCaretStateSnapshot(force: Boolean) = sendCaretState(SendingMode.SNAPSHOT, force)

  private enum class SendingMode {
    SNAPSHOT,
    DOCUMENT_WRAP_SNAPSHOT,
    CHANGE,
  }

  /**
   * The checks run in this order: echo suppression, then postponement inside all-carets actions,
   * then the equality check, then a local-only update while a frontend document change is being
   * received.
   */
  private fun sendCaretState(mode: SendingMode, force: Boolean) {
    if (dontSendChange) return
    if (isInsideAllCaretsAction) {
      // Inside an all-carets action only the state captured at the start is sent, and at most
      // once; it stays pending while a frontend document change is being received.
      if (postponedState != null && !documentSynchronizer.isReceivingChange) {
        sendCaretState(postponedState!!, mode)
        postponedState = null
      }
      return
    }
    val newState = createModelCaretState(editor.caretModel, documentSynchronizerVersion)
    // Unchanged states are dropped unless forced, so repeated caret events that yield the same
    // state send nothing.
    if (newState == oldState && !force) return
    if (logger.isTraceEnabled) logger.trace("Caret state changed to ${newState.toDebugString()}")

    if (documentSynchronizer.isReceivingChange) {
      // while a document change is being received, only sync the state locally and skip sending it to the client
      oldState = newState
      return
    }

    sendCaretState(newState, mode)
  }

  private fun sendCaretState(newState: RdCaretState, mode: SendingMode) {
    // The CHANGE payload reads oldState before the next step replaces it.
    val change = when (mode) {
      SendingMode.CHANGE -> RdCaretStateChange(oldState, newState, textControlId)
      SendingMode.SNAPSHOT -> RdCaretStateSnapshot(false, newState, textControlId)
      SendingMode.DOCUMENT_WRAP_SNAPSHOT -> RdCaretStateSnapshot(true, newState, textControlId)
    }
    oldState = newState

    // The returned pair becomes the expected old version and the possibly updated new version in
    // the patch.
    val (oldVersion, newVersion) = versionHolder.incrementVersion(newState)

    if (logger.isTraceEnabled) logger.trace("Sending new caret state: ${newState.toDebugString()}")

    engine.sendChange(change, ChangeReason.CARET_CHANGE, oldVersion, newVersion, documentSynchronizerVersion, documentUniqueIdOrBlank)
  }

  /**
   * Only the change and snapshot subtypes are accepted; any other subtype throws.
   */
  fun receiveSelection(change: RdSelectionChangeBase) {
    when (change) {
      is RdCaretStateChange -> receiveCaretStateChange(change)
      is RdCaretStateSnapshot -> receiveCaretStateSnapshot(change)
      else -> error("Unexpected change type: ${change::class.simpleName}")
    }
  }

  private fun receiveCaretStateSnapshot(snapshot: RdCaretStateSnapshot) {
    // require throws IllegalArgumentException if a received state is applied while another is
    // still being applied; finally resets the flag even when applying throws.
    require(!dontSendChange)
    dontSendChange = true
    try {

      receiveCaretState(snapshot.state)
    } finally {
      dontSendChange = false
    }
  }

  private fun receiveCaretStateChange(change: RdCaretStateChange) {
    require(!dontSendChange)
    dontSendChange = true
    try {
      // Checks that the frontend's old state matches the last state known here before the new one
      // is applied.
      logger.assertSameCaretState(change.oldState, oldState)
      receiveCaretState(change.newState)
    } finally {
      dontSendChange = false
    }
  }

  private fun receiveCaretState(newState: RdCaretState) {
    // When the editor has a project and its client session is the controller, the state is applied
    // inside a command so the move is recorded in navigation history; in every other case it is
    // applied directly.
    editor.project?.let { project ->
      ClientSessionsManager.getAppSession(editor.clientId())?.takeIf { it.isController }?.let {
        CommandProcessor.getInstance().executeCommand(project, {
          doReceiveCaretState(newState)
          val documentManager = IdeDocumentHistory.getInstance(project)
          documentManager.includeCurrentCommandAsNavigation()
        }, "", DocCommandGroupId.noneGroupId(editor.document))
        return
      }
    }
    doReceiveCaretState(newState)
  }

  private fun logWarnOrError(message: String) {
    // During recovery a mismatch is only logged as a warning; at other times it is reported as an
    // error.
    if (InsideRecoveryStatusService.isRecoveryInProgress()) {
      thisLogger().warn(message)
    }
    else {
      thisLogger().error(message)
    }
  }

  private fun doReceiveCaretState(newState: RdCaretState) {
    if (logger.isTraceEnabled) logger.trace("Applying client caret state: ${newState.toDebugString()}")
    // The version is bumped even if the document version check below fails; that check only logs.
    applyStateTo(newState, editor)
    versionHolder.incrementVersion(newState)
    if (newState.documentVersion != documentSynchronizerVersion) {
      logWarnOrError("Received newState based on document version: ${newState.documentVersion.printToString()}, but actual document version is ${documentSynchronizerVersion.printToString()}. NewState: ${newState.printToString()}")
    }
    // The baseline is rebuilt from the editor rather than copied from the received state, and its
    // hash is compared with the received state's hash to detect a state that was applied
    // differently.
    oldState = createModelCaretState(editor.caretModel, documentSynchronizerVersion)

    val createdHash = oldState.computeHash()
    val receivedHash = newState.computeHash()
    if (createdHash != receivedHash) {
      logger.error("current state hash: $createdHash, doesn't match to received state hash: $receivedHash. current: ${oldState.printToString()}, received: ${newState.printToString()}")
    }
  }

  override fun scrollRequested(targetPosition: LogicalPosition, scrollType: ScrollType) {
    // The target position is sent as a document offset, and the current editor version is passed
    // as both old and new, so a scroll request never advances the version.
    val scrollingInfo = ScrollingInfo(scrollType.toScrollKind(), editor.logicalPositionToOffset(targetPosition))
    val version = versionHolder.version
    val change = RdScrollingRequest(scrollingInfo, textControlId)

    engine.sendChange(change, ChangeReason.OTHER, version, version, documentSynchronizerVersion, documentUniqueIdOrBlank)
  }

  /**
   * Compares only the caret-model part of the editor version.
   */
  fun isVersionEqualTo(expectedVersion: Int): Boolean {
    return this.version.caretModelVersion == expectedVersion
  }

  internal fun startSyncEditorSettingsToModel(disposable: Disposable) {
    // The regular header is used, with the EditorEx permanent header as fallback; after that,
    // header replacements arrive through propertyChange until disposable ends.
    applyHeaderToModel(editor.headerComponent ?: (editor as? EditorEx)?.permanentHeaderComponent)
    (editor as? EditorEx)?.addPropertyChangeListener(this@BackendEditorSynchronizer, disposable)

    if (editor !is EditorImpl) return
    // Settings sync needs an EditorImpl whose settings are a SettingsImpl; other editors stop here
    // after the header setup.
    val state = (editor.settings as? SettingsImpl)?.state ?: return

    // Initial push: each syncable, named property is encoded into the settings map under its name;
    // an encoding failure is logged and skipped, so the remaining properties are still written.
    for (property in state.__properties) {
      if (property is TransferableProperty && property.shouldSyncToFrontend()) {
        val name = property.name ?: continue
        try {
          textControlModel.editorSettings.properties[name] = property.encodeToString()
        }
        catch (e: Exception) {
          logger.error(e)
        }
      }
    }

    state.addPropertyChangeListener(object : ObservableStateListener {
      override fun propertyChanged(event: ObservableStateListener.PropertyChangeEvent) {
        // Later changes are found by name and re-encoded under the same filter; unnamed and
        // non-transferable properties are ignored.
        val transferableProperty = event.state.__properties.find { it.name == event.propertyName } as? TransferableProperty ?: return
        if (!transferableProperty.shouldSyncToFrontend()) return
        try {
          textControlModel.editorSettings.properties[event.propertyName] = transferableProperty.encodeToString()
        }
        catch (e: Exception) {
          logger.error(e)
        }
      }
    }, disposable)
  }

  internal fun startSyncEditorStateToModel(disposable: Disposable) {
    if (editor !is EditorImpl) return

    val state = editor.state
    // Unlike settings, every named state property is sent, with no shouldSyncToFrontend filter.
    for (p in state.__properties) {
      p.name?.let { name -> sendToProtocol(state, p, name) }
    }

    state.addPropertyChangeListener(object : ObservableStateListener {
      override fun propertyChanged(event: ObservableStateListener.PropertyChangeEvent) {
        val propertyName = event.propertyName
        val evtState = event.state
        val property = evtState.__properties.find { it.name == propertyName } ?: return

        sendToProtocol(evtState, property, propertyName)
      }
    }, disposable)
  }

  @Suppress("UNCHECKED_CAST")
  private fun sendToProtocol(state: ObservableState, property: StateProperty<*>, name: String) {
    property as StateProperty<Any>

    // Transferable properties are stored encoded in editorStateProperties. Others are converted by
    // value type into specificEditorStateProperties. Unsupported types, and borders with no model,
    // are not written, so any earlier value stays in place.
    if (property is TransferableProperty) {
      try {
        val encodedValue = property.encodeToString()
        textControlModel.editorStateProperties[name] = encodedValue
      }
      catch (e: Exception) {
        logger.error(e)
      }
    }
    else {
      val value = property.getValue(state)

      val stateValue = when (value) {
        is TextAttributes -> TextAttributesPropertyValueModel(value.toAttributesModel())
        is CharSequence -> CharSequencePropertyValueModel(value.toString())
        is Color -> ColorPropertyValueModel(value.toColorModel())
        is Border -> value.toBorderModel()?.let { BorderPropertyValueModel(it) }
        else -> null
      }

      if (stateValue != null) {
        textControlModel.specificEditorStateProperties[name] = stateValue
      }
    }
  }

  /**
   * Runs the action and rethrows any Throwable unchanged; the extra error report, with the text
   * control and client id, is logged only when trace is enabled.
   */
  private fun <T> diagnostics(operation: String, action: () -> T): T {
    try {
      return action()
    } catch (t: Throwable) {
      if (logger.isTraceEnabled) { // reported only when trace logging is enabled
        logger.error("Exception during $operation on text control $textControlId under client ${ClientId.current}", t)
      }
      throw t
    }
  }

  override fun propertyChange(evt: PropertyChangeEvent) {
    // Only headerComponent is handled; a new value that is not a JComponent clears the model's
    // header.
    if (evt.propertyName == "headerComponent") {
      applyHeaderToModel(evt.newValue as? JComponent)
    }
  }

  private fun applyHeaderToModel(component: JComponent?) {
    val trackOptions = TrackOptions(appSession)

    // Editors that are not EditorImpl are skipped. The model is bound to both the editor's
    // disposable and the document lifetime, so it is released when either ends.
    val disposable = (editor as? EditorImpl)?.disposable ?: return
    val componentLifetime = disposable.createLifetime()
    val lifetime = componentLifetime.intersect(documentSynchronizer.documentLifetime)

    // The direct-transfer model is tried first, with the backend model as fallback; a null
    // component sets null, which clears the header.
    val model = component?.let {
      it.toDirectTransferModel(trackOptions, lifetime)
      ?: it.toBeModel(trackOptions, lifetime)
    }
    textControlModel.headerComponentExtension.permanentHeaderComponent.set(model)
  }
}
