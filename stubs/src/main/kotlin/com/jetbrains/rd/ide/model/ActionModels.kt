// Stand-in for the generated protocol models: actions registered with a client, their shortcuts, updates, input events and timestamps.
package com.jetbrains.rd.ide.model

import com.jetbrains.ide.model.uiautomation.ComponentId
import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.IAbstractDeclaration
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.base.RdExtBase
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.framework.impl.RdSignal
import com.jetbrains.rd.framework.readList
import com.jetbrains.rd.framework.readNullable
import com.jetbrains.rd.framework.writeList
import com.jetbrains.rd.framework.writeNullable
import kotlin.reflect.KClass

/** A marshaller of [T] made of its [read] and [write]; model companions delegate to it. */
internal fun <T : Any> marshaller(
  type: KClass<T>,
  read: SerializationCtx.(AbstractBuffer) -> T,
  write: SerializationCtx.(AbstractBuffer, T) -> Unit,
): IMarshaller<T> = object : IMarshaller<T> {
  override val _type: KClass<*> = type
  override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): T = ctx.read(buffer)
  override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: T) = ctx.write(buffer, value)
}

internal fun SerializationCtx.writeAny(buffer: AbstractBuffer, value: Any?) = serializers.writePolymorphic(ctx = this, buffer = buffer, value = value)
internal fun <T> SerializationCtx.readAny(buffer: AbstractBuffer): T = serializers.readPolymorphic(this, buffer)

// --- Shortcuts (serialised polymorphically by the plugin)

data class KeyStrokeModel(val keyChar: Char, val keyCode: Int, val modifiers: Int, val isOnKeyRelease: Boolean)

private fun AbstractBuffer.writeKeyStroke(value: KeyStrokeModel) {
  writeChar(value.keyChar); writeInt(value.keyCode); writeInt(value.modifiers); writeBoolean(value.isOnKeyRelease)
}

private fun AbstractBuffer.readKeyStroke() = KeyStrokeModel(readChar(), readInt(), readInt(), readBoolean())

enum class KeyboardGestureActionModifierType { DOUBLE_CLICK, HOLD }

abstract class ShortcutModel {
  companion object : IAbstractDeclaration<ShortcutModel> {
    override fun readUnknownInstance(ctx: SerializationCtx, buffer: AbstractBuffer, unknownId: RdId, size: Int): ShortcutModel =
      UnknownShortcutModel(unknownId, ByteArray(size) { buffer.readByte() })
  }
}

private class UnknownShortcutModel(val unknownId: RdId, val bytes: ByteArray) : ShortcutModel()

data class KeyboardShortcutModel(val firstKeyStroke: KeyStrokeModel, val secondKeyStroke: KeyStrokeModel?) : ShortcutModel() {
  companion object : IMarshaller<KeyboardShortcutModel> by marshaller(
    KeyboardShortcutModel::class,
    { KeyboardShortcutModel(it.readKeyStroke(), it.readNullable { it.readKeyStroke() }) },
    { b, v -> b.writeKeyStroke(v.firstKeyStroke); b.writeNullable(v.secondKeyStroke) { b.writeKeyStroke(it) } },
  )
}

data class KeyboardModifierGestureShortcutModel(val stroke: KeyStrokeModel, val type: KeyboardGestureActionModifierType) : ShortcutModel() {
  companion object : IMarshaller<KeyboardModifierGestureShortcutModel> by marshaller(
    KeyboardModifierGestureShortcutModel::class,
    { KeyboardModifierGestureShortcutModel(it.readKeyStroke(), KeyboardGestureActionModifierType.entries[it.readInt()]) },
    { b, v -> b.writeKeyStroke(v.stroke); b.writeInt(v.type.ordinal) },
  )
}

data class KeymapShortcutsModel(val keymapName: String, val shortcuts: List<ShortcutModel>)

// --- Action registration

enum class ActionCallStrategyKind { Backend, BackendWhenAvailableByHint, FrontendFirst }

enum class ActionBehaviourSpecificationModel {
  FrontendOnly, FrontendThenBackend, FrontendOtherwiseBackend, BackendOnly, BackendThenFrontend, Duplicated, Disabled
}

/** The access an action needs: the owner alone, or at least the given level (an ordinal) of each kind. */
data class AccessRequirementsModel(val isOwnerOnly: Boolean, val levels: Map<String, Int>)

data class PresentationModel(
  val text: String?,
  val description: String?,
  val icon: IconModel?,
  val isEnabled: Boolean,
  val isVisible: Boolean,
)

abstract class ActionRegistrationModel

data class SeparatorModel(val text: String?) : ActionRegistrationModel()

abstract class ActionModelWithId(val actionId: String) : ActionRegistrationModel()

class ActionStubModel(val dump: String?, actionId: String) : ActionModelWithId(actionId)

abstract class ActionBaseModel(
  val presentation: PresentationModel,
  val keymapShortcuts: List<KeymapShortcutsModel>,
  val accessRequirements: AccessRequirementsModel,
  val remoteBehaviour: ActionBehaviourSpecificationModel?,
  val isDuplicated: Boolean,
  val isDumbAware: Boolean,
  val isIgnoredByHints: Boolean,
  actionId: String,
) : ActionModelWithId(actionId)

class ActionModel(
  presentation: PresentationModel, keymapShortcuts: List<KeymapShortcutsModel>, accessRequirements: AccessRequirementsModel,
  remoteBehaviour: ActionBehaviourSpecificationModel?, isDuplicated: Boolean, isDumbAware: Boolean, isIgnoredByHints: Boolean, actionId: String,
) : ActionBaseModel(presentation, keymapShortcuts, accessRequirements, remoteBehaviour, isDuplicated, isDumbAware, isIgnoredByHints, actionId)

class ToggleActionModel(
  presentation: PresentationModel, keymapShortcuts: List<KeymapShortcutsModel>, accessRequirements: AccessRequirementsModel,
  remoteBehaviour: ActionBehaviourSpecificationModel?, isDuplicated: Boolean, isDumbAware: Boolean, isIgnoredByHints: Boolean, actionId: String,
) : ActionBaseModel(presentation, keymapShortcuts, accessRequirements, remoteBehaviour, isDuplicated, isDumbAware, isIgnoredByHints, actionId)

class EditorActionModel(
  val callStrategy: ActionCallStrategyKind,
  presentation: PresentationModel, keymapShortcuts: List<KeymapShortcutsModel>, accessRequirements: AccessRequirementsModel,
  remoteBehaviour: ActionBehaviourSpecificationModel?, isDuplicated: Boolean, isDumbAware: Boolean, isIgnoredByHints: Boolean, actionId: String,
) : ActionBaseModel(presentation, keymapShortcuts, accessRequirements, remoteBehaviour, isDuplicated, isDumbAware, isIgnoredByHints, actionId)

class GroupModel(
  val isPerformGroup: Boolean,
  val presentation: PresentationModel,
  val keymapShortcuts: List<KeymapShortcutsModel>,
  val accessRequirements: AccessRequirementsModel,
  val remoteBehaviour: ActionBehaviourSpecificationModel?,
  val isDuplicated: Boolean,
  val isDumbAware: Boolean,
  val isIgnoredByHints: Boolean,
  actionId: String,
) : ActionModelWithId(actionId)

data class ActionIdAndPresentationModel(val id: String, val presentation: PresentationModel)

data class GroupIdAndChildrenModel(val id: String, val children: List<ActionRegistrationModel>)

data class AsyncActionUpdateRequest(val actionId: String, val place: String, val timestampSetModel: ActionTimestampSetModel)

data class AsyncActionRearrangeRequest(val groupId: String, val place: String, val timestampSetModel: ActionTimestampSetModel)

data class AsyncActionGroupExpandResponse(
  val presentations: List<ActionIdAndPresentationModel>,
  val children: List<GroupIdAndChildrenModel>,
  val inlineActions: List<GroupIdAndChildrenModel>,
)

data class ActionRegistrationUpdate(val added: List<ActionRegistrationModel>, val removedIds: List<String>)

class AsyncActionsModel : RdExtBase() {
  val registerActions: RdSignal<List<ActionRegistrationModel>> = bindableChild("registerActions", RdSignal())
  val updateAction = bindableChild("updateAction", RdCall<AsyncActionUpdateRequest, PresentationModel>())
  val getChildren = bindableChild("getChildren", RdCall<AsyncActionUpdateRequest, List<ActionRegistrationModel>>())
  val expandGroup = bindableChild("expandGroup", RdCall<AsyncActionUpdateRequest, AsyncActionGroupExpandResponse>())
  val rearrangeActions = bindableChild("rearrangeActions", RdCall<AsyncActionRearrangeRequest, AsyncActionGroupExpandResponse>())
}

// --- Input events

data class RectangleModel(val x: Int, val y: Int, val width: Int, val height: Int)

abstract class InputEventModel

open class MouseEventModel(
  val id: Int,
  val modifiers: Int,
  val x: Int,
  val y: Int,
  val clickCount: Int,
  val button: Int,
  val componentRect: RectangleModel,
) : InputEventModel()

/** A mouse event whose point is on the screen rather than in the component. */
class ScreenPointMouseEvent(id: Int, modifiers: Int, x: Int, y: Int, clickCount: Int, button: Int, componentRect: RectangleModel) :
  MouseEventModel(id, modifiers, x, y, clickCount, button, componentRect)

// --- Action timestamps: what the client saw when it invoked an action (serialised by the plugin)

data class DocumentTimestampModel(val documentId: RdDocumentId, val version: RdDocumentVersion)

private fun SerializationCtx.writeDocument(b: AbstractBuffer, v: DocumentTimestampModel) {
  writeAny(b, v.documentId); b.writeInt(v.version.value); b.writeLong(v.version.hash)
}

private fun SerializationCtx.readDocument(b: AbstractBuffer) =
  DocumentTimestampModel(readAny(b), RdDocumentVersion(b.readInt(), b.readLong()))

data class OffsetTimestampModel(val offset: Int, val isStickingToRight: Boolean, val document: DocumentTimestampModel) {
  companion object : IMarshaller<OffsetTimestampModel> by marshaller(
    OffsetTimestampModel::class,
    { OffsetTimestampModel(it.readInt(), it.readBoolean(), readDocument(it)) },
    { b, v -> b.writeInt(v.offset); b.writeBoolean(v.isStickingToRight); writeDocument(b, v.document) },
  )
}

data class RangeMarkerTimestampModel(val range: RdTextRange, val allowInnerModifications: Boolean, val document: DocumentTimestampModel) {
  companion object : IMarshaller<RangeMarkerTimestampModel> by marshaller(
    RangeMarkerTimestampModel::class,
    { RangeMarkerTimestampModel(RdTextRange(it.readInt(), it.readInt()), it.readBoolean(), readDocument(it)) },
    { b, v -> b.writeInt(v.range.startOffset); b.writeInt(v.range.endOffset); b.writeBoolean(v.allowInnerModifications); writeDocument(b, v.document) },
  )
}

/** A caret: its offset and its selection. */
class CaretTimestampModel(rangeMarkerModel: RangeMarkerTimestampModel, offsetModel: OffsetTimestampModel) {
  val selection: RangeMarkerTimestampModel = rangeMarkerModel
  val offset: OffsetTimestampModel = offsetModel

  companion object : IMarshaller<CaretTimestampModel> by marshaller(
    CaretTimestampModel::class,
    { CaretTimestampModel(RangeMarkerTimestampModel.read(this, it), OffsetTimestampModel.read(this, it)) },
    { b, v -> RangeMarkerTimestampModel.write(this, b, v.selection); OffsetTimestampModel.write(this, b, v.offset) },
  )
}

data class EditorTimestampModel(val editorId: TextControlId, val carets: List<CaretTimestampModel>) {
  companion object : IMarshaller<EditorTimestampModel> by marshaller(
    EditorTimestampModel::class,
    { EditorTimestampModel(readAny(it), it.readList { CaretTimestampModel.read(this, it) }) },
    { b, v -> writeAny(b, v.editorId); b.writeList(v.carets) { CaretTimestampModel.write(this, b, it) } },
  )
}

data class LogicalLineTimestampModel(val lineNumber: Int, val rangeMarkerTimestampModel: RangeMarkerTimestampModel) {
  companion object : IMarshaller<LogicalLineTimestampModel> by marshaller(
    LogicalLineTimestampModel::class,
    { LogicalLineTimestampModel(it.readInt(), RangeMarkerTimestampModel.read(this, it)) },
    { b, v -> b.writeInt(v.lineNumber); RangeMarkerTimestampModel.write(this, b, v.rangeMarkerTimestampModel) },
  )
}

data class DebuggerExecutionLineTimestampModel(val offset: OffsetTimestampModel?) {
  companion object : IMarshaller<DebuggerExecutionLineTimestampModel> by marshaller(
    DebuggerExecutionLineTimestampModel::class,
    { DebuggerExecutionLineTimestampModel(it.readNullable { OffsetTimestampModel.read(this, it) }) },
    { b, v -> b.writeNullable(v.offset) { OffsetTimestampModel.write(this, b, it) } },
  )
}

data class BreakpointLineTimestampModel(val line: Int) {
  companion object : IMarshaller<BreakpointLineTimestampModel> by marshaller(
    BreakpointLineTimestampModel::class, { BreakpointLineTimestampModel(it.readInt()) }, { b, v -> b.writeInt(v.line) })
}

data class DebuggerLineNumberTimestampModel(val line: Int) {
  companion object : IMarshaller<DebuggerLineNumberTimestampModel> by marshaller(
    DebuggerLineNumberTimestampModel::class, { DebuggerLineNumberTimestampModel(it.readInt()) }, { b, v -> b.writeInt(v.line) })
}

/** The component the action was invoked on. */
data class ControlTimestampModel(val controlId: ComponentId) {
  companion object : IMarshaller<ControlTimestampModel> by marshaller(
    ControlTimestampModel::class, { ControlTimestampModel(readAny(it)) }, { b, v -> writeAny(b, v.controlId) })
}

data class CustomDataModel(val key: String, val serializedData: String)

data class CustomDataTimestampModel(val data: List<CustomDataModel>) {
  companion object : IMarshaller<CustomDataTimestampModel> by marshaller(
    CustomDataTimestampModel::class,
    { CustomDataTimestampModel(it.readList { CustomDataModel(it.readString(), it.readString()) }) },
    { b, v -> b.writeList(v.data) { b.writeString(it.key); b.writeString(it.serializedData) } },
  )
}

data class ProjectTimestampModel(val projectId: RdProjectId?) {
  companion object : IMarshaller<ProjectTimestampModel> by marshaller(
    ProjectTimestampModel::class,
    { ProjectTimestampModel(it.readNullable { RdProjectId(it.readString()) }) },
    { b, v -> b.writeNullable(v.projectId) { b.writeString(it.value) } },
  )
}

data class RunConfigurationTimestampModel(val settingsUniqueId: String) {
  companion object : IMarshaller<RunConfigurationTimestampModel> by marshaller(
    RunConfigurationTimestampModel::class, { RunConfigurationTimestampModel(it.readString()) }, { b, v -> b.writeString(v.settingsUniqueId) })
}

data class StatusBarTimestampModel(val fileEditorId: RdFileEditorId?) {
  companion object : IMarshaller<StatusBarTimestampModel> by marshaller(
    StatusBarTimestampModel::class,
    {
      StatusBarTimestampModel(it.readNullable {
        val composite = RdFileEditorCompositeId(readAny(it), it.readString(), it.readInt(), it.readNullable { RdProjectId(it.readString()) })
        RdFileEditorId(composite, it.readString(), it.readInt())
      })
    },
    { b, v ->
      b.writeNullable(v.fileEditorId) { id ->
        val composite = id.compositeId
        writeAny(b, composite.fileId); b.writeString(composite.clientId); b.writeInt(composite.index)
        b.writeNullable(composite.projectId) { b.writeString(it.value) }
        b.writeString(id.providerId); b.writeInt(id.index)
      }
    },
  )
}

data class VirtualFileTimestampModel(val fileId: RdFileId) {
  companion object : IMarshaller<VirtualFileTimestampModel> by marshaller(
    VirtualFileTimestampModel::class, { VirtualFileTimestampModel(readAny(it)) }, { b, v -> writeAny(b, v.fileId) })
}

data class VirtualFileArrayTimestampModel(val fileIds: List<RdFileId>) {
  companion object : IMarshaller<VirtualFileArrayTimestampModel> by marshaller(
    VirtualFileArrayTimestampModel::class,
    { VirtualFileArrayTimestampModel(it.readList { readAny(it) }) },
    { b, v -> b.writeList(v.fileIds) { writeAny(b, it) } },
  )
}

/** Something navigatable that the client had selected. */
abstract class NavigatableTimestampModel

data class NavigatablePsiDirectoryTimestampModel(val systemIndependentPath: String) : NavigatableTimestampModel() {
  companion object : IMarshaller<NavigatablePsiDirectoryTimestampModel> by marshaller(
    NavigatablePsiDirectoryTimestampModel::class, { NavigatablePsiDirectoryTimestampModel(it.readString()) }, { b, v -> b.writeString(v.systemIndependentPath) })
}

data class FrontendNavigatableTimestampModel(val id: Int) : NavigatableTimestampModel() {
  companion object : IMarshaller<FrontendNavigatableTimestampModel> by marshaller(
    FrontendNavigatableTimestampModel::class, { FrontendNavigatableTimestampModel(it.readInt()) }, { b, v -> b.writeInt(v.id) })
}

data class SingleNavigatableTimestampModel(val navigatable: NavigatableTimestampModel) {
  companion object : IMarshaller<SingleNavigatableTimestampModel> by marshaller(
    SingleNavigatableTimestampModel::class, { SingleNavigatableTimestampModel(readAny(it)) }, { b, v -> writeAny(b, v.navigatable) })
}

data class NavigatablesArrayTimestampModel(val navigatables: List<NavigatableTimestampModel>) {
  companion object : IMarshaller<NavigatablesArrayTimestampModel> by marshaller(
    NavigatablesArrayTimestampModel::class,
    { NavigatablesArrayTimestampModel(it.readList { readAny(it) }) },
    { b, v -> b.writeList(v.navigatables) { writeAny(b, it) } },
  )
}

/** The timestamps of an action invocation, each a model of its own kind, written polymorphically. */
data class ActionTimestampSetModel(val models: List<Any>) {
  companion object : IMarshaller<ActionTimestampSetModel> by marshaller(
    ActionTimestampSetModel::class,
    { ActionTimestampSetModel(it.readList { readAny<Any>(it) }) },
    { b, v -> b.writeList(v.models) { writeAny(b, it) } },
  )
}
