/*
 * Runs undo or redo on the backend when the frontend asks, then reports stack sizes back through
 * the change scope so both sides can compare their stacks. handleFrontendRequest routes to
 * handleUndoRedoRequest, which resolves the editor and document references inside a bound session
 * and checks availability. It runs the operation with a processing flag set, then pushes one size
 * item without a file id plus one per document. An unavailable operation or any size mismatch
 * yields corruption items and an error log with a state dump.
 */
package com.jetbrains.rdserver.undo

import com.intellij.ide.impl.UndoRemoteBehaviorService
import com.intellij.openapi.command.impl.UndoManagerImpl
import com.intellij.openapi.command.undo.DocumentReference
import com.intellij.openapi.command.undo.UndoManager
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.diagnostic.Attachment
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.project.Project
import com.intellij.platform.undo.split.RdUndoManagerBase
import com.intellij.platform.undo.split.undoCorruptionItem
import com.jetbrains.rd.ide.model.RdAbstractUndoRequest
import com.jetbrains.rd.ide.model.RdFileId
import com.jetbrains.rd.ide.model.RdStackSizeItem
import com.jetbrains.rd.ide.model.RdUndoRedoRequest
import com.jetbrains.rd.ide.requests.ChangeScope
import com.jetbrains.rd.platform.undo.RdCmdModelSupport
import com.jetbrains.rdserver.requests.RequestExecutionContext
import java.util.concurrent.atomic.AtomicBoolean

internal class BackendUndoManager : RdUndoManagerBase {

  /**
   * True only while undoOrRedo runs for a frontend request; finally resets it even if the
   * operation throws.
   */
  private val isFrontendUndoRequestProcessing = AtomicBoolean()

  /**
   * Toggled by the client operation listener around every client operation.
   */
  private val isFrontendRequestExecuting = AtomicBoolean()

  constructor(componentManager: ComponentManager?) : super(componentManager)

  // application-level instance without a project
  @Suppress("unused")
  private constructor() : this(null as ComponentManager?)

  private constructor(project: Project) : this(project as ComponentManager?)

  internal fun frontendRequestExecutionStarted() {
    isFrontendRequestExecuting.set(true)
  }

  internal fun frontendRequestExecutionFinished() {
    isFrontendRequestExecuting.set(false)
  }

  /**
   * Only RdUndoRedoRequest is handled; any other request subtype is ignored.
   */
  internal fun handleFrontendRequest(context: RequestExecutionContext, changeScope: ChangeScope, request: RdAbstractUndoRequest) {
    when (request) {
      is RdUndoRedoRequest -> handleUndoRedoRequest(context, changeScope, request)
    }
  }

  private val modelSupport = BackendCmdModelSupport()

  private fun handleUndoRedoRequest(
    context: RequestExecutionContext,
    changeScope: ChangeScope,
    request: RdUndoRedoRequest,
  ) {
    val (fileEditor, docRefs) = getEditorWithDocRefs(context, request)
    val isUndo = request.isUndo
    val undoRedoAvailable = if (isUndo) isUndoAvailable(fileEditor)
    else isRedoAvailable(fileEditor)

    var errorMessage: String? = null

    // When the operation isn't available, each requested document gets a corruption item and no
    // sizes are sent.
    if (!undoRedoAvailable) {
      docRefs.forEach { (fileId, _) -> changeScope.pushChange(undoCorruptionItem(fileId)) }

      errorMessage = "undo/redo not available"
    }
    else {
      isFrontendUndoRequestProcessing.set(true)
      try {
        undoOrRedo(fileEditor, isUndo)
      }
      finally {
        isFrontendUndoRequestProcessing.set(false)
      }
      // With experimental frontend undo debugging on, the state after each performed operation is
      // logged as a warning.
      if (UndoRemoteBehaviorService.debugExperimentalFrontendUndo()) LOG.warn(dumpState(fileEditor, "debug handleUndoRedoRequest"))

      // The first item has no file id and is checked against index 0 of the request's size arrays.
      // Errors accumulate across this call and the per-document calls below.
      errorMessage = changeScope.pushStackSizeItem(request, errorMessage)

      docRefs.forEach { (fileId, docRef) ->
        errorMessage = changeScope.pushStackSizeItem(request, errorMessage, fileId, docRef)
      }
    }
    errorMessage?.let { reportUndoCorruption(fileEditor, it) }
  }

  private fun getEditorWithDocRefs(
    context: RequestExecutionContext,
    request: RdUndoRedoRequest,
  ): Pair<FileEditor?, List<RdCmdModelSupport.DocRefWithId>> {
    return modelSupport.withClientAppSession(context.appSession) {
      val fileEditor = request.fileEditorId.fromModel()
      // Only documents whose file id the frontend listed are kept, so docRefs may be shorter than
      // request.fileIds.
      val docRefs = modelSupport.getDocRefs(fileEditor).filter { it.fileId in request.fileIds }
      fileEditor to docRefs
    }
  }

  /**
   * In debug mode the dump is written into the log text; otherwise it is attached as a file.
   */
  private fun reportUndoCorruption(fileEditor: FileEditor?, errorMessage: String) {
    val corruptionDump = dumpState(fileEditor, "backend corruption")
    if (UndoRemoteBehaviorService.debugExperimentalFrontendUndo()) {
      LOG.error("undo/redo stacks are out of sync\n" +
                errorMessage + "\n" +
                corruptionDump)
    }
    else {
      LOG.error("undo/redo stacks are out of sync\n" +
                errorMessage,
                Attachment("backend-undo-corruption-dump.txt", corruptionDump))
    }
  }

  /**
   * Reads the backend undo and redo sizes for docRef, where null means the entry without a
   * document. It pushes either a size item or a corruption item, and returns the error message
   * with any mismatch line appended.
   */
  private fun ChangeScope.pushStackSizeItem(request: RdUndoRedoRequest,
                                            errorMessage: String?,
                                            fileId: RdFileId? = null,
                                            docRef: DocumentReference? = null): String? {
    var newErrorMessage = errorMessage
    val value = getStackSize(docRef, true);
    val undoStackSize = value;
    val redoStackSize = getStackSize(docRef, false)
    val item: RdStackSizeItem;
    if (fileId.sameStackSizes(request, value, redoStackSize)) {
      item = RdStackSizeItem(fileId, undoStackSize, redoStackSize)
    }
    else {
      val message = "stack size for $fileId not match"
      // For example, a null message plus one mismatch gives just that line, and a second mismatch
      // is appended after a newline.
      newErrorMessage = if (newErrorMessage == null) message else "$newErrorMessage\n$message"
      item = undoCorruptionItem(fileId)
    }
    pushChange(item)
    return newErrorMessage
  }

  private fun RdFileId?.sameStackSizes(
    frontendRequest: RdUndoRedoRequest,
    backendUndoStackSize: Int,
    backendRedoStackSize: Int,
  ): Boolean {
    val index = getIndex(frontendRequest)
    // A file id the request doesn't list gives -1 and counts as matching. Otherwise both backend
    // sizes must equal the frontend's at that index.
    return index == -1 || backendUndoStackSize == frontendRequest.undoStackSizes[index] && backendRedoStackSize == frontendRequest.redoStackSizes[index]
  }

  // index 0 holds the sizes for the request without a file id, file entries follow it
  private fun RdFileId?.getIndex(
    request: RdUndoRedoRequest,
  ) = if (this == null) {
    0
  }
  else {
    val indexOfFirst = request.fileIds.indexOfFirst { it == this }
    // For fileIds [a, b], a maps to 1 and b to 2, since 0 is reserved for the entry without a file
    // id.
    if (indexOfFirst == -1) -1 else indexOfFirst + 1
  }

  companion object {
    private val LOG = Logger.getInstance(BackendUndoManager::class.java)

    /**
     * A null project selects the application-wide manager. The cast throws if the registered
     * manager isn't a BackendUndoManager.
     */
    fun getInstance(project: Project?): BackendUndoManager {
      return (if (project == null) UndoManagerImpl.getGlobalInstance()
      else UndoManager.getInstance(project)) as BackendUndoManager
    }
  }
}
