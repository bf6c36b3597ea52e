// Stand-in for the generated protocol models: inlays (hints, presentations, block inlays, code vision, completion suffixes, rendered docs).
package com.jetbrains.rd.ide.model

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeCursor
import com.jetbrains.ide.model.highlighterRegistration.HighlighterProperties
import com.jetbrains.ide.model.highlighterRegistration.TextAttributesKeyModel
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.base.RdBindableBase
import com.jetbrains.rd.framework.base.RdExtBase
import com.jetbrains.rd.framework.impl.RdMap
import com.jetbrains.rd.framework.impl.RdOptionalProperty
import com.jetbrains.rd.framework.impl.RdProperty
import com.jetbrains.rd.framework.impl.RdSet
import com.jetbrains.rd.framework.impl.RdSignal

/** A presentation of an inlay, drawn by the client; presentations nest. */
abstract class InlayPresentationModel

/**
 * None of the presentation models in this stub has a companion marshaller, and the abstract base
 * has no abstract declaration. rdgen-generated structs carry these, which the protocol uses to
 * write nested presentations.
 */
data class TextInlayPresentationModel(val isSmall: Boolean, val text: String) : InlayPresentationModel()
data class SequencePresentationModel(val presentations: List<InlayPresentationModel>) : InlayPresentationModel()
data class TextPlaceholderPresentationModel(val length: Int, val isSmall: Boolean) : InlayPresentationModel()
data class SpacePresentationModel(val width: Int, val height: Int) : InlayPresentationModel()
data class DynamicInsetPresentationModel(val presentation: InlayPresentationModel) : InlayPresentationModel()
data class CenteredDynamicInsetPresentationModel(val left: Int, val presentation: InlayPresentationModel) : InlayPresentationModel()
data class TextDynamicInsetPresentationModel(val isSmall: Boolean, val presentation: InlayPresentationModel) : InlayPresentationModel()
data class RoundCornersDynamicInsetPresentationModel(val rightCornerRadius: Int, val presentation: InlayPresentationModel) : InlayPresentationModel()
data class AttributesFlagsModel(val skipEffects: Boolean, val skipBackground: Boolean, val isDefault: Boolean)
data class WithAttributesPresentationModel(val textAttributesKey: String, val flags: AttributesFlagsModel, val presentation: InlayPresentationModel) : InlayPresentationModel()
data class PillWithBackgroundPresentationModel(val backgroundAlpha: Float, val presentation: InlayPresentationModel) : InlayPresentationModel()
data class RoundWithBackgroundPresentationModel(val backgroundAlpha: Float, val presentation: InlayPresentationModel) : InlayPresentationModel()
data class RoundWithBackgroundBorderedPresentationModel(val borderWidth: Int, val presentation: InlayPresentationModel) : InlayPresentationModel()
data class InsetPresentationModel(val left: Int, val right: Int, val top: Int, val down: Int, val presentation: InlayPresentationModel) : InlayPresentationModel()
data class ScaledInsetPresentationModel(val left: Int, val right: Int, val top: Int, val down: Int, val presentation: InlayPresentationModel) : InlayPresentationModel()
data class ScaledIconPresentationModel(val icon: IconModel, val isSmall: Boolean) : InlayPresentationModel()
data class IconPresentationModel(val icon: IconModel) : InlayPresentationModel()
data class ScaleAwareIconPresentationModel(val icon: IconModel, val fontShift: Int) : InlayPresentationModel()
data class ChangeOnMouseEventPresentationModel(val handlerId: Int, val presentation: InlayPresentationModel) : InlayPresentationModel()
data class InlayPaddingModel(val left: Int, val right: Int, val top: Int, val bottom: Int)
data class InlayRoundedCornersModel(val arcWidth: Int, val arcHeight: Int)
data class ScaledContainerPresentationModel(
  val padding: InlayPaddingModel?,
  val roundedCorners: InlayRoundedCornersModel?,
  val background: RdColor?,
  val backgroundAlpha: Float,
  val presentation: InlayPresentationModel,
) : InlayPresentationModel()
data class LineCenteredInsetModel(val presentation: InlayPresentationModel) : InlayPresentationModel()
data class TextMetricsStorageCheckpointPresentationModel(val presentation: InlayPresentationModel) : InlayPresentationModel()
data class StaticDelegatePresentationModel(val presentation: InlayPresentationModel) : InlayPresentationModel()
data class WithCursorOnHoverPresentationModel(val cursor: BeCursor, val presentation: InlayPresentationModel) : InlayPresentationModel()

data class RootPresentationModel(val presentation: InlayPresentationModel)

/** Where an inlay goes relative to its line and text. */
abstract class InlayConstraintsModel

data class HorizontalConstraintsModel(val isAfterLineEnd: Boolean, val priority: Int, val isRelatedToPrecedingText: Boolean) : InlayConstraintsModel()

data class BlockConstrainsModel(val isAbove: Boolean, val showWhenFolded: Boolean, val priority: Int, val isRelatedToPrecedingText: Boolean) : InlayConstraintsModel()

class ConstrainedInlayHighlighterModel(
  val root: RootPresentationModel, val constraints: InlayConstraintsModel,
  val layer: Int, val isValid: Boolean, val documentVersion: AbstractDocumentVersion, val isGreedyToLeft: Boolean, val isGreedyToRight: Boolean,
  val isThinErrorStripeMark: Boolean, val textAttributes: RdTextAttributes?, val textAttributesKey: TextAttributesKeyModel?, val id: Long,
  val properties: HighlighterProperties, val start: Int, val end: Int,
) : HighlighterModel()

class BlockInlayHighlighterModel(
  val isAbove: Boolean, val isFullWidth: Boolean, val priority: Int, val focusWhenShown: Boolean,
  val layer: Int, val isValid: Boolean, val documentVersion: AbstractDocumentVersion, val isGreedyToLeft: Boolean, val isGreedyToRight: Boolean,
  val isThinErrorStripeMark: Boolean, val textAttributes: RdTextAttributes?, val textAttributesKey: TextAttributesKeyModel?, val id: Long,
  val properties: HighlighterProperties, val start: Int, val end: Int,
) : HighlighterModel()

/** The components of block inlays, by the inlay's highlighter id, which the client shows in the editor. */
class BlockInlayComponentsModel(key: String) : MarkupModelExtension(key) {
  val blockInlayComponents: RdMap<Long, BeControl> = bindableChild("blockInlayComponents", RdMap())
}

enum class InlayPlacement { INLINE, ABOVE_LINE, BELOW_LINE, AFTER_LINE_END }

data class InlayProperties(
  val relatesToPrecedingText: Boolean,
  val showAbove: Boolean,
  val showWhenFolded: Boolean,
  val disableSoftWrapping: Boolean,
  val isFullWidth: Boolean,
  val isFocused: Boolean,
  val priority: Int?,
)

class HintInlayHighlighterModel(
  val placement: InlayPlacement, val isRelatedToPrecedingText: Boolean, val priority: Int, val text: RichTextModel, val icon: IconModel?,
  val inlayProperties: InlayProperties,
  val layer: Int, val isValid: Boolean, val documentVersion: AbstractDocumentVersion, val isGreedyToLeft: Boolean, val isGreedyToRight: Boolean,
  val isThinErrorStripeMark: Boolean, val textAttributes: RdTextAttributes?, val textAttributesKey: TextAttributesKeyModel?, val id: Long,
  val properties: HighlighterProperties, val start: Int, val end: Int,
) : HighlighterModel()

data class InlineCompletionTextBlock(val text: String, val attributes: RdTextAttributes)

class CompletionSuffixInlayHighlighterModel(
  val blocks: List<InlineCompletionTextBlock>, val isSuffix: Boolean,
  val layer: Int, val isValid: Boolean, val documentVersion: AbstractDocumentVersion, val isGreedyToLeft: Boolean, val isGreedyToRight: Boolean,
  val isThinErrorStripeMark: Boolean, val textAttributes: RdTextAttributes?, val textAttributesKey: TextAttributesKeyModel?, val id: Long,
  val properties: HighlighterProperties, val start: Int, val end: Int,
) : HighlighterModel()

class InlineCompletionEventsModel(key: String) : MarkupModelExtension(key) {
  val hasInlineCompletionSession: RdProperty<Boolean> = bindableChild("hasInlineCompletionSession", RdProperty(false))
  val escapeInlineCompletion: RdSignal<Unit> = bindableChild("escapeInlineCompletion", RdSignal())
}

class InlineDebugRendererModel(
  val richText: RichTextModel,
  val isInExecutionPointCached: Boolean,
  val isCustomNode: Boolean,
  val isErrorMessage: Boolean,
  val specialRenderId: String?,
  val order: Int,
  val isValid: Boolean,
  val documentVersion: AbstractDocumentVersion,
  val isGreedyToLeft: Boolean,
  val isGreedyToRight: Boolean,
  val isMultilineText: Boolean,
  val textAttributes: RdTextAttributes?,
  val textAttributesKey: TextAttributesKeyModel?,
  val id: Long,
  val properties: HighlighterProperties,
  val offset: Int,
  val offsetEnd: Int,
) : HighlighterModel()

/**
 * This plain class holds a ByteArray, so two models with the same bytes are unequal here.
 * rdgen-generated structs compare array fields by content.
 */
class DeclarativeHintDataModel(val data: ByteArray)

class MultipleDeclarativeHintsInlayModel(
  val hints: Array<DeclarativeHintDataModel>,
  val layer: Int, val isValid: Boolean, val documentVersion: AbstractDocumentVersion, val isGreedyToLeft: Boolean, val isGreedyToRight: Boolean,
  val isThinErrorStripeMark: Boolean, val textAttributes: RdTextAttributes?, val textAttributesKey: TextAttributesKeyModel?, val id: Long,
  val properties: HighlighterProperties, val start: Int, val end: Int,
) : HighlighterModel()

/** An event of the mouse on a declarative hint: the inlay, the hint in it, and the mouse event. */
abstract class DeclarativeHintEventModel(val rangeMarkerId: Long, val hintIndex: Int, val mouseEvent: MouseEventModel)

class DeclarativeHintActionInvokedEvent(rangeMarkerId: Long, hintIndex: Int, mouseEvent: MouseEventModel, val nodeIndex: Int) :
  DeclarativeHintEventModel(rangeMarkerId, hintIndex, mouseEvent)

class DeclarativeHintOpenMenuEvent(rangeMarkerId: Long, hintIndex: Int, mouseEvent: MouseEventModel) :
  DeclarativeHintEventModel(rangeMarkerId, hintIndex, mouseEvent)

class DeclarativeInlayHintEventsModel(key: String) : MarkupModelExtension(key) {
  val sendEvent: RdSignal<DeclarativeHintEventModel> = bindableChild("sendEvent", RdSignal())
}

/** A mouse event on an inlay with a presentation; [id] is the inlay's highlighter id. */
abstract class InlayPresentationEventModel(val id: Long)

class MouseClickedEventModel(id: Long, val internalId: Int, val innerPresentationModel: InlayPresentationModel, val mouseEvent: MouseEventModel) :
  InlayPresentationEventModel(id)

class MouseMovedEventModel(id: Long, val internalId: Int, val innerPresentationModel: InlayPresentationModel, val mouseEvent: MouseEventModel) :
  InlayPresentationEventModel(id)

class MouseExitedEventModel(id: Long) : InlayPresentationEventModel(id)

class InlayWithPresentationEventsModel(key: String) : MarkupModelExtension(key) {
  val sendMouseEvent: RdSignal<InlayPresentationEventModel> = bindableChild("sendMouseEvent", RdSignal())
}

enum class DebugClickArea { REMOVE_WATCH, TEXT }

/** A mouse event on an inlay tracked by the mouse; [id] is the inlay's highlighter id. */
abstract class InlayMouseEventModel(val id: Long)

class DebugMouseClickedEventModel(id: Long, val clickArea: DebugClickArea?) : InlayMouseEventModel(id)

class MouseTrackingInlayExtensionModel(key: String) : MarkupModelExtension(key) {
  val sendMouseEvent: RdSignal<InlayMouseEventModel> = bindableChild("sendMouseEvent", RdSignal())
}

data class DocRenderNavigationEvent(val id: Long, val url: String)

data class TextUpdateModel(val highlighterId: Long, val text: String?)

class DocRenderExtModel(key: String) : MarkupModelExtension(key) {
  val navigate: RdSignal<DocRenderNavigationEvent> = bindableChild("navigate", RdSignal())
  val updateRegions: RdSignal<List<TextUpdateModel>> = bindableChild("updateRegions", RdSignal())
}

class DocRenderFoldingModel(
  val renderedText: String?,
  val highlighterId: Long?,
  val gutterIconRenderer: GutterIconRendererModel?,
  val targetAreaKind: Int,
  val mirrorsLineMarkers: Boolean,
  val documentVersion: AbstractDocumentVersion,
  val isGreedyToLeft: Boolean,
  val isGreedyToRight: Boolean,
  val isExpanded: Boolean,
  val containingRegionId: Long?,
  val belongsToRegionId: Long?,
  val id: Long,
  val highlighterProperties: HighlighterProperties,
  val startOffset: Int,
  val endOffset: Int,
) : HighlighterModel()

class DocRenderHighlighterModel(
  val gutterIconRendered: GutterIconRendererModel?,
  val layer: Int,
  val targetAreaKind: Boolean,
  val documentVersion: AbstractDocumentVersion,
  val isGreedyToLeft: Boolean,
  val isGreedyToRight: Boolean,
  val thinErrorStripeMark: Boolean,
  val errorStripeMarkColor: RdColor?,
  val errorStripeMarkTextAttributesKey: TextAttributesKeyModel?,
  val id: Long,
  val highlighterProperties: HighlighterProperties,
  val startOffset: Int,
  val endOffset: Int,
) : HighlighterModel()

/** A gutter icon of a highlighter: its icon and tooltip. */
data class GutterIconRendererModel(val icon: IconModel?, val tooltip: String?)

enum class CodeVisionAnchorKind { Top, Default, NearScroll, Right, EmptySpace }

abstract class CodeVisionRelativeOrdering
data class CodeVisionRelativeOrderingAfter(val id: String) : CodeVisionRelativeOrdering()
data class CodeVisionRelativeOrderingBefore(val id: String) : CodeVisionRelativeOrdering()
/**
 * With no fields and no equals override, two instances are unequal here. rdgen-generated structs
 * compare by their fields, so any two instances of this kind would be equal.
 */
class CodeVisionRelativeOrderingFirst : CodeVisionRelativeOrdering()
class CodeVisionRelativeOrderingLast : CodeVisionRelativeOrdering()

/** A code vision lens; [extraActionIds] are the ids of its extra actions. */
abstract class CodeVisionEntryBase(val providerId: String, val icon: IconModel?, val longPresentation: String, val tooltip: String?, val extraActionIds: List<String>)

class RichTextCodeVisionEntry(val text: RichTextModel, providerId: String, icon: IconModel?, longPresentation: String, tooltip: String?, extraActionIds: List<String>) :
  CodeVisionEntryBase(providerId, icon, longPresentation, tooltip, extraActionIds)
class CounterCodeVisionEntry(val count: String, val text: String, providerId: String, icon: IconModel?, longPresentation: String, tooltip: String?, extraActionIds: List<String>) :
  CodeVisionEntryBase(providerId, icon, longPresentation, tooltip, extraActionIds)
class TextCodeVisionEntry(val text: String, providerId: String, icon: IconModel?, longPresentation: String, tooltip: String?, extraActionIds: List<String>) :
  CodeVisionEntryBase(providerId, icon, longPresentation, tooltip, extraActionIds)
class ZombieCodeVisionEntry(val count: String, val text: String, providerId: String, icon: IconModel?, longPresentation: String, tooltip: String?, extraActionIds: List<String>) :
  CodeVisionEntryBase(providerId, icon, longPresentation, tooltip, extraActionIds)
/**
 * This entry and its siblings are plain classes, so entries with equal fields compare by reference
 * here. rdgen-generated structs override equals and hashCode field by field.
 */
class ZeroWidthCodeVisionEntry(providerId: String, icon: IconModel?, longPresentation: String, tooltip: String?, extraActionIds: List<String>) :
  CodeVisionEntryBase(providerId, icon, longPresentation, tooltip, extraActionIds)

class CodeVisionHighlighterModel(
  val entry: CodeVisionEntryBase,
  val layer: Int, val isValid: Boolean, val documentVersion: AbstractDocumentVersion, val isGreedyToLeft: Boolean, val isGreedyToRight: Boolean,
  val isThinErrorStripeMark: Boolean, val textAttributes: RdTextAttributes?, val textAttributesKey: TextAttributesKeyModel?, val id: Long,
  val properties: HighlighterProperties, val start: Int, val end: Int,
) : HighlighterModel()

data class PointModel(val x: Int, val y: Int)

data class ClickInfo(val range: RdTextRange, val point: PointModel, val entryId: String, val actionId: String?)

class CodeVisionModel : RdExtBase() {
  val clicked: RdSignal<ClickInfo> = bindableChild("clicked", RdSignal())
}

val TextControlModel.codeVisionModel: CodeVisionModel
  get() = getOrCreateExtension("codeVisionModel", CodeVisionModel::class) { CodeVisionModel() }

class CodeVisionProviderModel(
  val name: String,
  val relativeOrderings: List<CodeVisionRelativeOrdering>,
  val defaultAnchor: CodeVisionAnchorKind,
  val groupId: String,
  val isConfigurable: Boolean,
) : RdBindableBase() {
  val isEnabled: RdProperty<Boolean> = bindableChild("isEnabled", RdProperty(true))
}

class CodeVisionSettingsModel : RdExtBase() {
  val providers: RdMap<String, CodeVisionProviderModel> = bindableChild("providers", RdMap())
  val disabledProviderIds: RdSet<String> = bindableChild("disabledProviderIds", RdSet())
  val codeVisionGroupToPosition: RdMap<String, CodeVisionAnchorKind> = bindableChild("codeVisionGroupToPosition", RdMap())
  val visibleMetricsAboveDeclarationCount: RdOptionalProperty<Int> = bindableChild("visibleMetricsAboveDeclarationCount", RdOptionalProperty())
  val visibleMetricsNextToDeclarationCount: RdOptionalProperty<Int> = bindableChild("visibleMetricsNextToDeclarationCount", RdOptionalProperty())
  val codeVisionEnabled: RdOptionalProperty<Boolean> = bindableChild("codeVisionEnabled", RdOptionalProperty())
  val defaultPosition: RdOptionalProperty<CodeVisionAnchorKind> = bindableChild("defaultPosition", RdOptionalProperty())
  val providersLoaded: RdProperty<Boolean> = bindableChild("providersLoaded", RdProperty(false))
}

val IProtocol.codeVisionSettingsModel: CodeVisionSettingsModel
  get() = getOrCreateExtension(CodeVisionSettingsModel::class) { CodeVisionSettingsModel() }
