// Stand-in for the generated protocol models: build and sync events, external system tasks, console filters and debugger helpers.
package com.jetbrains.rd.ide.model

import com.jetbrains.codeWithMe.model.ConsoleInfo
import com.jetbrains.ide.model.highlighterRegistration.HighlighterProperties
import com.jetbrains.ide.model.highlighterRegistration.TextAttributesKeyModel
import com.jetbrains.rd.framework.base.RdExtBase
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.framework.impl.RdMap
import com.jetbrains.rd.framework.impl.RdSignal

enum class BuildResultKindModel { Success, Failure, Skipped, Other }

enum class MessageEventKind { Error, Warning, Statistics, Info, Simple }

data class FilePositionModel(val filePath: String, val line: Int, val column: Int)

data class BuildDescriptorModel(
  val id: Long,
  val title: String,
  val workingDir: String,
  val startTime: Long,
  val activateToolWindowWhenAdded: Boolean?,
  val activateToolWindowWhenFailed: Boolean?,
  val autoFocusContent: Boolean?,
)

/** An event of a build or sync; ids are the host's ids of the build and of the events. */
abstract class BuildEventModel(val buildId: Long, val eventId: Long, val parentId: Long?, val eventTime: Long, val message: String)

class StartBuildEventModel(
  val descriptor: BuildDescriptorModel, val consoleTextControlId: TextControlId?,
  buildId: Long, eventId: Long, parentId: Long?, eventTime: Long, message: String,
) : BuildEventModel(buildId, eventId, parentId, eventTime, message)

class StartEventModel(buildId: Long, eventId: Long, parentId: Long?, eventTime: Long, message: String) :
  BuildEventModel(buildId, eventId, parentId, eventTime, message)

class FinishBuildEventModel(val result: BuildResultKindModel, buildId: Long, eventId: Long, parentId: Long?, eventTime: Long, message: String) :
  BuildEventModel(buildId, eventId, parentId, eventTime, message)

class FinishEventModel(val result: BuildResultKindModel, buildId: Long, eventId: Long, parentId: Long?, eventTime: Long, message: String) :
  BuildEventModel(buildId, eventId, parentId, eventTime, message)

class MessageEventModel(
  val kind: MessageEventKind, val group: String, val position: FilePositionModel?, val details: String?,
  buildId: Long, eventId: Long, parentId: Long?, eventTime: Long, message: String,
) : BuildEventModel(buildId, eventId, parentId, eventTime, message)

class OutputBuildEventModel(val isStdOut: Boolean, buildId: Long, eventId: Long, parentId: Long?, eventTime: Long, message: String) :
  BuildEventModel(buildId, eventId, parentId, eventTime, message)

class ProgressBuildEventModel(
  val total: Long, val progress: Long, val unit: String,
  buildId: Long, eventId: Long, parentId: Long?, eventTime: Long, message: String,
) : BuildEventModel(buildId, eventId, parentId, eventTime, message)

class PlainBuildEventModel(buildId: Long, eventId: Long, parentId: Long?, eventTime: Long, message: String) :
  BuildEventModel(buildId, eventId, parentId, eventTime, message)

data class FileNavigationModel(val position: FilePositionModel, val requestFocus: Boolean)

class ThinClientBuildModel : RdExtBase() {
  val buildEvent: RdSignal<BuildEventModel> = bindableChild("buildEvent", RdSignal())
  val syncEvent: RdSignal<BuildEventModel> = bindableChild("syncEvent", RdSignal())
  val navigate: RdSignal<FileNavigationModel> = bindableChild("navigate", RdSignal())
}

val Solution.thinClientBuildModel: ThinClientBuildModel
  get() = getOrCreateExtension("thinClientBuildModel", ThinClientBuildModel::class) { ThinClientBuildModel() }

enum class ExternalSystemTaskTypeModel { ResolveProject, RefreshTasksList, ExecuteTask }

data class ExternalSystemTaskIdModel(val systemId: String, val type: ExternalSystemTaskTypeModel, val id: Long)

data class OperationDescriptorModel(val displayName: String, val eventTime: Long)

enum class OperationResultModel { Success, Failure, Skipped }

abstract class ExternalSystemTaskExecutionEventModel(val eventId: String, val parentEventId: String?, val descriptor: OperationDescriptorModel)

class ExternalSystemStartEventModel(eventId: String, parentEventId: String?, descriptor: OperationDescriptorModel) :
  ExternalSystemTaskExecutionEventModel(eventId, parentEventId, descriptor)

class ExternalSystemStatusEventModel(eventId: String, parentEventId: String?, descriptor: OperationDescriptorModel) :
  ExternalSystemTaskExecutionEventModel(eventId, parentEventId, descriptor)

class ExternalSystemFinishEventModel(val result: OperationResultModel, eventId: String, parentEventId: String?, descriptor: OperationDescriptorModel) :
  ExternalSystemTaskExecutionEventModel(eventId, parentEventId, descriptor)

data class OnStatusChangeArgs(val event: ExternalSystemTaskExecutionEventModel, val taskId: ExternalSystemTaskIdModel)

data class OnStatusChangeArgs2(val event: BuildEventModel, val taskId: ExternalSystemTaskIdModel)

data class OnTaskOutputArgs(val text: String, val isStdOut: Boolean, val taskId: ExternalSystemTaskIdModel)

data class OnEndArgs(val taskId: ExternalSystemTaskIdModel)

data class OnSuccessArgs(val taskId: ExternalSystemTaskIdModel)

data class OnFailureArgs(val message: String, val taskId: ExternalSystemTaskIdModel)

data class OnCancelArgs(val taskId: ExternalSystemTaskIdModel)

class CWMExternalSystemModel : RdExtBase() {
  val onStatusChangeBuild: RdSignal<OnStatusChangeArgs2> = bindableChild("onStatusChangeBuild", RdSignal())
  val onStatusChange: RdSignal<OnStatusChangeArgs> = bindableChild("onStatusChange", RdSignal())
  val onTaskOutput: RdSignal<OnTaskOutputArgs> = bindableChild("onTaskOutput", RdSignal())
  val onEnd: RdSignal<OnEndArgs> = bindableChild("onEnd", RdSignal())
  val onSuccess: RdSignal<OnSuccessArgs> = bindableChild("onSuccess", RdSignal())
  val onFailure: RdSignal<OnFailureArgs> = bindableChild("onFailure", RdSignal())
  val onCancel: RdSignal<OnCancelArgs> = bindableChild("onCancel", RdSignal())
  val stopTask: RdSignal<Long> = bindableChild("stopTask", RdSignal())
}

val Solution.cWMExternalSystemModel: CWMExternalSystemModel
  get() = getOrCreateExtension("cWMExternalSystemModel", CWMExternalSystemModel::class) { CWMExternalSystemModel() }

enum class FilterKind { StackTrace, Console, All }

abstract class FilterHighlighterModelBase {
  abstract val highlighterType: TextAttributesKeyModel
  abstract val id: Long
  abstract val properties: HighlighterProperties
  abstract val textStartOffset: Int
  abstract val textEndOffset: Int
}

data class FilterHighlighterModel(
  override val highlighterType: TextAttributesKeyModel,
  override val id: Long,
  override val properties: HighlighterProperties,
  override val textStartOffset: Int,
  override val textEndOffset: Int,
) : FilterHighlighterModelBase()

data class FilterHyperlinkModel(
  val isNavigatable: Boolean,
  override val highlighterType: TextAttributesKeyModel,
  override val id: Long,
  override val properties: HighlighterProperties,
  override val textStartOffset: Int,
  override val textEndOffset: Int,
) : FilterHighlighterModelBase()

data class FilterParameters(val text: String, val filterKind: FilterKind)

data class FilterHyperlinkContext(val text: String, val filterKind: FilterKind, val hyperlink: FilterHyperlinkModel)

class FilterProviderModel : RdExtBase() {
  val applyFilter: RdCall<FilterParameters, List<FilterHighlighterModelBase>> = bindableChild("applyFilter", RdCall())
  val navigate: RdSignal<FilterHyperlinkContext> = bindableChild("navigate", RdSignal())
}

fun getFilterProviderModel(solution: Solution): FilterProviderModel =
  solution.getOrCreateExtension("filterProviderModel", FilterProviderModel::class) { FilterProviderModel() }

/** Consoles of debug sessions by id. */
class DebuggerConsoleInfoModel : RdExtBase() {
  val consoleInfoIdsMapping: RdMap<Int, ConsoleInfo> = bindableChild("consoleInfoIdsMapping", RdMap())
}

fun Solution.getDebuggerConsoleInfoModel(): DebuggerConsoleInfoModel =
  getOrCreateExtension("debuggerConsoleInfoModel", DebuggerConsoleInfoModel::class) { DebuggerConsoleInfoModel() }

data class PinToTopInfo(val parentTag: String, val memberName: String)

class PinToTopModel : RdExtBase() {
  val addPinToTopInfo: RdSignal<PinToTopInfo> = bindableChild("addPinToTopInfo", RdSignal())
  val removePinToTopInfo: RdSignal<PinToTopInfo> = bindableChild("removePinToTopInfo", RdSignal())
}

data class ColoredTextContainerModel(val text: RichTextModel, val tooltipText: String?, val icon: IconModel?, val backgroundColor: RdColor?)
