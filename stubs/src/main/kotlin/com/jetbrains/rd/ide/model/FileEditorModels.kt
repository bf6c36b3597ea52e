// Stand-in for the generated protocol models: file editors and their composites, as the client shows them.
package com.jetbrains.rd.ide.model

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.framework.base.RdBindableBase
import com.jetbrains.rd.framework.base.RdExtBase
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.framework.impl.RdList
import com.jetbrains.rd.framework.impl.RdMap
import com.jetbrains.rd.framework.impl.RdOptionalProperty
import com.jetbrains.rd.framework.impl.RdProperty
import com.jetbrains.rd.framework.impl.RdSignal

/**
 * As a data class this compares by value, but it has no companion marshaller. rdgen-generated
 * structs each carry one, which the protocol uses to write them.
 */
data class RdFileEditorCompositeId(val fileId: RdFileId, val clientId: String, val index: Int, val projectId: RdProjectId?)

data class RdFileEditorId(val compositeId: RdFileEditorCompositeId, val providerId: String, val index: Int)

enum class OriginKind { Backend, Frontend }

data class FileEditorManagerEventModel(val origin: OriginKind, val oldEditorId: RdFileEditorId?, val newEditorId: RdFileEditorId?)

enum class OpenModeModel { NEW_WINDOW, RIGHT_SPLIT, DEFAULT }

data class OpenWithFocusRequest(
  val requestId: Int,
  val requestFocus: Boolean,
  val selectAsCurrent: Boolean,
  val openMode: OpenModeModel?,
  val isSingletonEditorInWindow: Boolean,
  val pin: Boolean?,
  val forceFocus: Boolean,
)

data class FileEditorProviderModel(val providerId: String, val policy: FileEditorPolicyModel)

/** Where a provider's editor goes among the file's editors. */
enum class FileEditorPolicyModel { NONE, PLACE_BEFORE_DEFAULT_EDITOR, HIDE_DEFAULT_EDITOR, PLACE_AFTER_DEFAULT_EDITOR, HIDE_OTHER_EDITORS }

enum class TopBottomComponentUpdateType { ADD, REMOVE }

data class TopBottomComponentUpdate(val type: TopBottomComponentUpdateType, val componentId: String, val beControl: BeControl?, val isTop: Boolean)

abstract class FileEditorModel(val provider: FileEditorProviderModel) : RdBindableBase() {
  val name: RdOptionalProperty<String> = bindableChild("name", RdOptionalProperty())
  val topBottomComponentsUpdates: RdOptionalProperty<Array<TopBottomComponentUpdate>> = bindableChild("topBottomComponentsUpdates", RdOptionalProperty())
}

class DefaultFileEditorModel(val component: BeControl, provider: FileEditorProviderModel) : FileEditorModel(provider)

/** A text editor, shown by the client as the text control of its backend editor. */
class TextEditorModel(val textControlId: TextControlId, provider: FileEditorProviderModel) : FileEditorModel(provider)

data class FileEditorIdAndModel(val id: RdFileEditorId, val model: FileEditorModel)

class FileEditorCompositeModel(val fileId: RdFileId, val editors: List<FileEditorIdAndModel>) : RdBindableBase() {
  val dynamicallyAddedEditors: RdList<FileEditorIdAndModel> = bindableChild("dynamicallyAddedEditors", RdList())
  val openWithFocus: RdOptionalProperty<OpenWithFocusRequest> = bindableChild("openWithFocus", RdOptionalProperty())
  val visible: RdProperty<Boolean> = bindableChild("visible", RdProperty(false))
  val pinned: RdProperty<Boolean> = bindableChild("pinned", RdProperty(false))
}

class DeferredCompositeModel(val openRequest: OpenWithFocusRequest, val isBackendInitiated: Boolean) : RdBindableBase() {
  val model: RdOptionalProperty<FileEditorCompositeModel> = bindableChild("model", RdOptionalProperty())
  val terminate: RdSignal<Unit> = bindableChild("terminate", RdSignal())
}

data class RequestCompositeQuery(val fileId: RdFileId, val fileUrl: String?)

abstract class RequestCompositeResponse

/**
 * This is a plain class with no fields, so any two instances are unequal here. rdgen-generated
 * structs compare by their fields, which would make every instance of a fieldless one equal.
 */
class FailedRequestComposite : RequestCompositeResponse()

data class SuccessfulRequestComposite(val compositeId: RdFileEditorCompositeId) : RequestCompositeResponse()

data class FileFoundWithNewId(val fileId: RdFileId) : RequestCompositeResponse()

data class OpenedCompositeInformation(val name: String, val creationStackTrace: String, val compositeId: RdFileEditorCompositeId?)

class FileEditorsModel : RdExtBase() {
  val composites: RdMap<RdFileEditorCompositeId, FileEditorCompositeModel> = bindableChild("composites", RdMap())
  val backendDeferredComposites: RdMap<RdFileEditorCompositeId, DeferredCompositeModel> = bindableChild("backendDeferredComposites", RdMap())
  val closeFileWithCopies: RdSignal<RdFileId> = bindableChild("closeFileWithCopies", RdSignal())
  val editorsRestored: RdProperty<Boolean> = bindableChild("editorsRestored", RdProperty(false))
  val selectionChanged: RdSignal<FileEditorManagerEventModel> = bindableChild("selectionChanged", RdSignal())
  val requestComposite: RdCall<RequestCompositeQuery, RequestCompositeResponse> = bindableChild("requestComposite", RdCall())
  val requestOpenedBackendComposites: RdCall<Unit, List<OpenedCompositeInformation>> = bindableChild("requestOpenedBackendComposites", RdCall())
}

val Solution.fileEditorsModel: FileEditorsModel
  get() = getOrCreateExtension("fileEditorsModel", FileEditorsModel::class) { FileEditorsModel() }
