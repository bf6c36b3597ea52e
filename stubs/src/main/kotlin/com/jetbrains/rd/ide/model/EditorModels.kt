// Stand-in for the generated protocol models: text controls (editors) a client shows, their carets, state, gutter and breadcrumbs.
package com.jetbrains.rd.ide.model

import com.jetbrains.ide.model.uiautomation.BeBorder
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.ComponentId
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.base.RdBindableBase
import com.jetbrains.rd.framework.base.RdExtBase
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.framework.impl.RdMap
import com.jetbrains.rd.framework.impl.RdOptionalProperty
import com.jetbrains.rd.framework.impl.RdProperty
import com.jetbrains.rd.framework.impl.RdSignal
import com.jetbrains.rd.framework.readNullable
import com.jetbrains.rd.framework.writeNullable

enum class TextControlLocation { EditorTab, Diff }

abstract class TextControlId {
  abstract val documentId: RdDocumentId
  abstract val tabIndex: Int
  abstract val kind: TextControlLocation
  abstract val clientId: String
  abstract val projectId: RdProjectId?
}

data class KernelAwareTextControlId(
  val kernelEditorId: String,
  override val documentId: RdDocumentId,
  override val tabIndex: Int,
  override val kind: TextControlLocation,
  override val clientId: String,
  override val projectId: RdProjectId?,
) : TextControlId() {
  companion object : IMarshaller<KernelAwareTextControlId> by marshaller(
    KernelAwareTextControlId::class,
    {
      KernelAwareTextControlId(it.readString(), readAny(it), it.readInt(), TextControlLocation.entries[it.readInt()], it.readString(),
                               it.readNullable { RdProjectId(it.readString()) })
    },
    { b, v ->
      b.writeString(v.kernelEditorId); writeAny(b, v.documentId); b.writeInt(v.tabIndex); b.writeInt(v.kind.ordinal); b.writeString(v.clientId)
      b.writeNullable(v.projectId) { b.writeString(it.value) }
    },
  )
}

data class EditorComponentId(val textControlId: TextControlId) : ComponentId() {
  companion object : IMarshaller<EditorComponentId> by marshaller(
    EditorComponentId::class, { EditorComponentId(readAny(it)) }, { b, v -> writeAny(b, v.textControlId) })
}

enum class CreationSide { Backend }

data class RdCaretId(val isClient: Boolean, val number: Long)

data class RdCaret(val id: RdCaretId, val position: DocOffsetAndVirtualModel, val selection: SelectionRange)

data class RdCaretState(val primaryCaretId: RdCaretId, val carets: List<RdCaret>, val documentVersion: RdDocumentVersion)

data class RdEditorVersion(val caretModelVersion: Int)

abstract class RdEditorChange(val editorId: TextControlId) : RdPatchItem()

abstract class RdSelectionChangeBase(editorId: TextControlId) : RdEditorChange(editorId)

class RdCaretStateChange(val oldState: RdCaretState, val newState: RdCaretState, editorId: TextControlId) : RdSelectionChangeBase(editorId)

class RdCaretStateSnapshot(val isDocumentWrap: Boolean, val state: RdCaretState, editorId: TextControlId) : RdSelectionChangeBase(editorId)

enum class ScrollKind { Relative, Center, Smart, UpperHalf, LowerHalf }

data class ScrollingInfo(val kind: ScrollKind, val offset: Int)

class RdScrollingRequest(val scrollingInfo: ScrollingInfo, editorId: TextControlId) : RdEditorChange(editorId)

/** The value of an editor state property that has no text encoding. */
abstract class PropertyValueModel

data class TextAttributesPropertyValueModel(val value: RdTextAttributes) : PropertyValueModel()

data class CharSequencePropertyValueModel(val value: String) : PropertyValueModel()

data class ColorPropertyValueModel(val value: RdColor) : PropertyValueModel()

data class BorderPropertyValueModel(val value: BeBorder) : PropertyValueModel()

/** The state a text control starts with, when the client sets one. */
data class TextControlInitialState(val caretState: RdCaretState)

class EditorSettingsModel : RdBindableBase() {
  val properties: RdMap<String, String> = bindableChild("properties", RdMap())
}

/** A model that the host attaches to a text control along with it. */
abstract class TextControlExtension : RdBindableBase()

abstract class TextControlModel(
  val initialState: TextControlInitialState?,
  val creationSide: CreationSide,
  val extensions: Array<TextControlExtension>,
) : RdExtBase() {
  val isReadonly: RdProperty<Boolean> = bindableChild("isReadonly", RdProperty(false))
  val visibleRange: RdOptionalProperty<RdTextRange> = bindableChild("visibleRange", RdOptionalProperty())
  val visibleChangedFromFrontend: RdSignal<Unit> = bindableChild("visibleChangedFromFrontend", RdSignal())
  val doNotSyncState: RdOptionalProperty<Boolean> = bindableChild("doNotSyncState", RdOptionalProperty())
  val backendReadyForEvents: RdProperty<Boolean> = bindableChild("backendReadyForEvents", RdProperty(false))
  val editorSettings: EditorSettingsModel = bindableChild("editorSettings", EditorSettingsModel())
  val editorStateProperties: RdMap<String, String> = bindableChild("editorStateProperties", RdMap())
  val specificEditorStateProperties: RdMap<String, PropertyValueModel> = bindableChild("specificEditorStateProperties", RdMap())
  val markup: RdOptionalProperty<RdMarkupModelBase> = bindableChild("markup", RdOptionalProperty())
}

class PatchEngineTextControlModel(
  initialState: TextControlInitialState?,
  creationSide: CreationSide,
  extensions: Array<TextControlExtension>,
  val manualBind: Boolean,
) : TextControlModel(initialState, creationSide, extensions)

data class CrumbActionEvent(val command: String, val modifiers: Int)

class CrumbAction(val name: String) : RdBindableBase() {
  val actionExecute: RdCall<CrumbActionEvent, Unit> = bindableChild("actionExecute", RdCall())
}

class CrumbModel(
  val text: String,
  val tooltip: String?,
  val icon: IconModel?,
  val highlightRange: RdTextRange?,
  val actions: List<CrumbAction>,
) : RdBindableBase() {
  val navigate: RdCall<Boolean, Unit> = bindableChild("navigate", RdCall())
}

class CrumbSession(val offset: Int, val selectedIndex: Int) : RdBindableBase() {
  val crumbs: RdOptionalProperty<List<CrumbModel>> = bindableChild("crumbs", RdOptionalProperty())
}

class CrumbsTextControlExtension : TextControlExtension() {
  val areCrumbsAvailable: RdProperty<Boolean> = bindableChild("areCrumbsAvailable", RdProperty(false))
  val crumbsSession: RdProperty<CrumbSession?> = bindableChild("crumbsSession", RdProperty(null))
}

enum class CustomLineNumbers { NONE, PRIMARY, BOTH }

data class DocumentPositionInfo(val docVersion: AbstractDocumentVersion, val range: RdTextRange)

data class DoProviderActionData(val providerId: Int, val positionInfo: DocumentPositionInfo)

data class LineAnnotationPersistenceModel(val text: String?, val color: RdColorKey?, val bgColor: RdColor?, val tooltip: String?)

data class LineAnnotationStateModel(val providerId: Int, val persistence: LineAnnotationPersistenceModel, val startOffset: Int, val endOffset: Int)

data class LinesAnnotationsModel(val docVersion: AbstractDocumentVersion, val annotations: List<LineAnnotationStateModel>)

data class LineNumbersStateModel(val primary: String?, val additional: String?, val startOffset: Int, val endOffset: Int)

data class LinesNumbersModel(
  val maxPrimary: String?,
  val maxAdditional: String?,
  val docVersion: AbstractDocumentVersion,
  val lines: List<LineNumbersStateModel>,
)

class EditorGutterTextAnnotationsModel : RdBindableBase() {
  val getLinesAnnotations: RdCall<DocumentPositionInfo, LinesAnnotationsModel> = bindableChild("getLinesAnnotations", RdCall())
  val getCustomLineNumbers: RdCall<DocumentPositionInfo, LinesNumbersModel> = bindableChild("getCustomLineNumbers", RdCall())
  val doProviderAction: RdSignal<DoProviderActionData> = bindableChild("doProviderAction", RdSignal())
  val onProviderAdded: RdSignal<Int> = bindableChild("onProviderAdded", RdSignal())
  val onProviderRemoved: RdSignal<Int> = bindableChild("onProviderRemoved", RdSignal())
  val customLineNumbers: RdOptionalProperty<CustomLineNumbers> = bindableChild("customLineNumbers", RdOptionalProperty())
}

class RdGutterModel : RdExtBase() {
  val textAnnotationsModel: RdOptionalProperty<EditorGutterTextAnnotationsModel> = bindableChild("textAnnotationsModel", RdOptionalProperty())
}

val TextControlModel.rdGutterModel: RdGutterModel
  get() = getOrCreateExtension("rdGutterModel", RdGutterModel::class) { RdGutterModel() }

/** The component an editor shows above its text, as a control. */
class HeaderComponentExtension : RdExtBase() {
  val permanentHeaderComponent: RdProperty<BeControl?> = bindableChild("permanentHeaderComponent", RdProperty(null))
}
