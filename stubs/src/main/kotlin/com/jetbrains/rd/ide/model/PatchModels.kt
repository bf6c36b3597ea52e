// Stand-in for the generated protocol models: patches of changes, the client's requests and the host's responses, undo.
package com.jetbrains.rd.ide.model

import com.jetbrains.ide.model.uiautomation.DialogComponentId
import com.jetbrains.rd.framework.base.RdExtBase
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.framework.impl.RdProperty
import com.jetbrains.rd.framework.impl.RdSignal

enum class ChangeReason { INIT, DOCUMENT_CHANGE, CARET_CHANGE, SELECTION_CHANGE, COMMAND, UNDO_SPY_COMMAND, OTHER, UNKNOWN }

/** One change step of a patch. */
abstract class RdPatchItem

/** The version of one item (a document, an editor, the command stack) that a patch expects or produces. */
abstract class RdPatchItemVersion

/** A step the client performs once, not a change of state. */
interface RdFeatureItem

data class RdPatch(
  val expectedItemVersions: List<RdPatchItemVersion>,
  val changes: List<RdPatchItem>,
  val updatedItemVersions: List<RdPatchItemVersion>,
  val features: List<RdFeatureItem>,
)

data class RdPatchWithMetadata(val patch: RdPatch)

data class RdPatchDocumentVersion(val version: RdDocumentVersion, val uniqueId: String, val id: RdDocumentId) : RdPatchItemVersion()

data class RdPatchEditorVersion(val version: RdEditorVersion, val editorId: TextControlId) : RdPatchItemVersion()

/** The command the command stack is at: the id of the host's current command. */
data class RdCmdItemVersion(val commandId: Long) : RdPatchItemVersion()

abstract class RdDocumentChangeBase(val documentId: RdDocumentId) : RdPatchItem()

/** A command's start or finish: its id (the side it ran on, a separator, its number there), its name and project. */
abstract class RdPatchCmdBase(val cmdId: String, val name: String?, val projectId: RdProjectId?)

class RdPatchCmdStart(cmdId: String, name: String?, projectId: RdProjectId?) : RdPatchCmdBase(cmdId, name, projectId)

class RdPatchCmdFinish(cmdId: String, name: String?, projectId: RdProjectId?) : RdPatchCmdBase(cmdId, name, projectId)

data class RdCmdItem(val descriptor: RdPatchCmdBase) : RdPatchItem()

data class RdStackSizeItem(val fileId: RdFileId?, val undoStackSize: Int, val redoStackSize: Int) : RdPatchItem()

data class RdToggleDumbMode(val projectId: RdProjectId, val isDumb: Boolean) : RdFeatureItem

data class RdUpdateMouseSelectionStateStep(val componentId: EditorComponentId) : RdFeatureItem

data class RdLookupCreateStep(val lookupId: Int, val editorId: TextControlId) : RdFeatureItem

data class RdModalDialogStep(val dialogId: DialogComponentId) : RdFeatureItem

/** A request of the client, executed on the host within a patch. */
abstract class RdRequest

data class RdApplyPatchRequest(val patch: RdPatch) : RdRequest()

class RdSaveAllRequest : RdRequest()

data class RdTypeKeyRequest(val editorId: TextControlId, val char: Char, val speculativePatch: RdPatch?) : RdRequest()

data class RdCallEditorActionRequest(
  val actionId: String,
  val editorId: TextControlId,
  val timestampSetModel: ActionTimestampSetModel,
  val speculativePatch: RdPatch?,
) : RdRequest()

abstract class RdAbstractUndoRequest(val undoProjectId: RdProjectId?) : RdRequest()

class RdUndoRedoRequest(
  undoProjectId: RdProjectId?,
  val isUndo: Boolean,
  val fileEditorId: RdFileEditorId?,
  val fileIds: List<RdFileId>,
  val undoStackSizes: List<Int>,
  val redoStackSizes: List<Int>,
) : RdAbstractUndoRequest(undoProjectId)

/** The retry timestamp of the patch engine: a timestamp and the generation it belongs to. */
data class RdRetryTimestamp(val timestamp: Long, val generation: Long)

data class RdRequestHolder(val request: RdRequest, val requestId: Long, val retryTimestamp: RdRetryTimestamp)

data class RdRequests(val requests: List<RdRequestHolder>, val timestamp: Long)

abstract class RdResponse(val requestId: Long)

class RdSuccessResponse(val patch: RdPatch?, requestId: Long, val telemetry: Map<String, String>? = null) : RdResponse(requestId)

class RdRetryResponse(val message: String?, val patch: RdPatch?, val retryTimestamp: RdRetryTimestamp, requestId: Long) : RdResponse(requestId)

class RdFailureResponse(val message: String?, requestId: Long) : RdResponse(requestId)

class RdNoEditorFoundResponse(val message: String?, requestId: Long) : RdResponse(requestId)

data class RdResponses(val responses: List<RdResponse>, val time: Long)

class RequestResponseModel : RdExtBase() {
  val requestsWithTime: RdSignal<RdRequests> = bindableChild("requestsWithTime", RdSignal())
  val responsesWithTime: RdSignal<RdResponses> = bindableChild("responsesWithTime", RdSignal())
  val dropAllRequests: RdCall<Unit, Unit> = bindableChild("dropAllRequests", RdCall())
  val backendBound: RdProperty<Boolean> = bindableChild("backendBound", RdProperty(false))
  val backendPatches: RdSignal<RdPatchWithMetadata> = bindableChild("backendPatches", RdSignal())
  val getEditorStates: RdCall<List<TextControlId>, RdPatch> = bindableChild("getEditorStates", RdCall())
}

val DocumentsOperationModel.requestResponseModel: RequestResponseModel
  get() = getOrCreateExtension("requestResponseModel", RequestResponseModel::class) { RequestResponseModel() }

enum class ReportKind { NON_UNDOABLE, CLASHING_DOCUMENTS, CANNOT_ADJUST, EXCEPTION, GENERIC }

data class UndoReport(val kind: ReportKind, val message: String?, val documentIds: List<RdDocumentId>, val isUndo: Boolean)

class UndoReportModel : RdExtBase() {
  val undoReport: RdSignal<UndoReport> = bindableChild("undoReport", RdSignal())
}

val Solution.undoReportModel: UndoReportModel
  get() = getOrCreateExtension("undoReportModel", UndoReportModel::class) { UndoReportModel() }
