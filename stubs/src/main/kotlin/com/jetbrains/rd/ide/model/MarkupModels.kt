// Stand-in for the generated protocol models: markup (highlighters) of documents and editors, the daemon's state, tooltips, hyperlinks.
package com.jetbrains.rd.ide.model

import com.jetbrains.ide.model.highlighterRegistration.HighlighterProperties
import com.jetbrains.ide.model.highlighterRegistration.TextAttributesKeyModel
import com.jetbrains.rd.framework.base.RdBindableBase
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.framework.impl.RdOptionalProperty
import com.jetbrains.rd.framework.impl.RdProperty
import com.jetbrains.rd.framework.impl.RdSignal

/** What a highlighter looks like on the client; one subclass per kind of highlighter. */
abstract class HighlighterModel

/** A model that the host attaches to a highlighter along with it. */
abstract class HighlighterExtension

data class ConsoleContentTypeHighlighterExtension(val contentType: String) : HighlighterExtension()

data class HighlighterElement(val model: HighlighterModel, val extensions: List<HighlighterExtension>)

data class HighlighterList(val highlighters: List<HighlighterElement>)

data class HighlighterIdList(val ids: List<Long>)

data class RdMarkupKey(val projectId: RdProjectId?)

/** A model the client attaches to a markup model; found by its [key]. */
abstract class MarkupModelExtension(val key: String) : RdBindableBase()

enum class BackendDaemonStateEnum { SUSPENDED, DISABLED, UP_TO_DATE, IN_PROGRESS_LOCAL }

enum class BackendHighlightingProgressStateEnum { LOCAL_STAGES, OFF }

/** How much of a file is highlighted (the levels of a file's highlighting setting). */
enum class FileHighlightingStateModel { SKIP_HIGHLIGHTING, SKIP_INSPECTION, ESSENTIAL, FORCE_HIGHLIGHTING, NONE }

data class FileHighlightingSettingModel(val state: FileHighlightingStateModel)

class RdDaemonModel : RdBindableBase() {
  val state: RdOptionalProperty<BackendDaemonStateEnum> = bindableChild("state", RdOptionalProperty())
  val message: RdProperty<String?> = bindableChild("message", RdProperty(null))
  val heavyProcessType: RdProperty<String?> = bindableChild("heavyProcessType", RdProperty(null))
  val highlightingProgressState: RdOptionalProperty<BackendHighlightingProgressStateEnum> = bindableChild("highlightingProgressState", RdOptionalProperty())
  val restart: RdSignal<Unit> = bindableChild("restart", RdSignal())
  val settings: RdOptionalProperty<FileHighlightingSettingModel> = bindableChild("settings", RdOptionalProperty())
}

/** A markup model of the client; the client gives every one the line markers' click and tooltip extensions along with its own. */
open class RdMarkupModel(extensions: List<MarkupModelExtension>) : RdBindableBase() {
  val extensions: List<MarkupModelExtension> = extensions + listOfNotNull(
    LineMarkerActionModel("LINE_MARKER_ACTIONS_KEY").takeIf { extensions.none { it.key == "LINE_MARKER_ACTIONS_KEY" } },
    TooltipProviderModel("LINE_MARKER_TOOLTIPS_KEY").takeIf { extensions.none { it.key == "LINE_MARKER_TOOLTIPS_KEY" } })
  val isReady: RdProperty<Boolean> = bindableChild("isReady", RdProperty(false))
  val daemon: RdDaemonModel = bindableChild("daemon", RdDaemonModel())
  val highlightersAdded: RdSignal<HighlighterList> = bindableChild("highlightersAdded", RdSignal())
  val highlightersUpdated: RdSignal<HighlighterList> = bindableChild("highlightersUpdated", RdSignal())
  val highlightersRemoved: RdSignal<HighlighterIdList> = bindableChild("highlightersRemoved", RdSignal())
}

/** The markup models of documents and of editors are the same model. */
typealias RdMarkupModelBase = RdMarkupModel

data class MarkupDumpInfo(val ids: HighlighterIdList, val count: Int, val documentVersion: RdDocumentVersion)

class MarkupDiagnostics(key: String) : MarkupModelExtension(key) {
  val dumpAllHighlighters: RdCall<Unit, HighlighterList> = bindableChild("dumpAllHighlighters", RdCall())
  val dumpMarkupInfo: RdCall<Unit, MarkupDumpInfo> = bindableChild("dumpMarkupInfo", RdCall())
  val isDebugMode: RdOptionalProperty<Boolean> = bindableChild("isDebugMode", RdOptionalProperty())
}

open class StringTooltipModel(val text: String?)

class HtmlStringTooltipModel(text: String?, val description: String?) : StringTooltipModel(text)

/** Answers the tooltip of a highlighter, by the highlighter's id. */
class TooltipProviderModel(key: String) : MarkupModelExtension(key) {
  val getTooltip: RdCall<Long, StringTooltipModel> = bindableChild("getTooltip", RdCall())
}

/** A gutter mark dragged to [line] of [fileId] (or of its own file) and dropped with the drop action [actionId]. */
data class GutterMarkDnDCopyArgs(val id: Long, val line: Int, val fileId: RdFileId?, val actionId: Int)

class GutterMarkDnDModel(key: String) : MarkupModelExtension(key) {
  val copy: RdSignal<GutterMarkDnDCopyArgs> = bindableChild("copy", RdSignal())
  val remove: RdSignal<Long> = bindableChild("remove", RdSignal())
}

data class LineMarkerClickEvent(val id: Long)

class LineMarkerActionModel(key: String) : MarkupModelExtension(key) {
  val click: RdSignal<LineMarkerClickEvent> = bindableChild("click", RdSignal())
}

class HyperlinkNavigateModel(key: String) : MarkupModelExtension(key) {
  val navigate: RdSignal<Long> = bindableChild("navigate", RdSignal())
}

enum class LineMarkerPosition { LEFT, RIGHT, CUSTOM }

abstract class LineMarkerRendererModel

data class DefaultLineMarkerRendererModel(val attributesKey: TextAttributesKeyModel, val thickness: Int, val depth: Int, val rendererId: String) : LineMarkerRendererModel()

data class FillingLineMarkerRendererModel(val textAttributesKey: TextAttributesKeyModel, val icon: IconModel?, val maxWidth: Int, val rendererId: String) : LineMarkerRendererModel()

class LineMarkerHighlighterModel(
  val renderer: LineMarkerRendererModel,
  val position: LineMarkerPosition,
  val isActive: Boolean,
  val layer: Int,
  val isEditorGutterRegistration: Boolean,
  val documentVersion: AbstractDocumentVersion,
  val isGreedyToLeft: Boolean,
  val isGreedyToRight: Boolean,
  val isThinErrorStripeMark: Boolean,
  val properties: HighlighterProperties,
  val textDecorationAttributes: TextAttributesKeyModel?,
  val hyperlinkAttributes: TextAttributesKeyModel?,
  val id: Long,
  val startOffset: Int,
  val endOffset: Int,
) : HighlighterModel()

class OccurrenceHighlighterModel(
  val hideFlags: Int,
  val layer: Int,
  val isRangeHighlighter: Boolean,
  val documentVersion: AbstractDocumentVersion,
  val keepOnLeft: Boolean,
  val keepOnRight: Boolean,
  val isThinErrorStripeMark: Boolean,
  val textAttributes: RdTextAttributes?,
  val textAttributesKey: TextAttributesKeyModel?,
  val id: Long,
  val properties: HighlighterProperties,
  val start: Int,
  val end: Int,
) : HighlighterModel()

enum class BrowseMode { None, Declaration, TypeDeclaration, Implementation }

data class HyperlinkHighlightingArgs(val editorId: TextControlId, val offset: Int, val mode: BrowseMode)

abstract class HyperlinkHighlightingResultBase

data class HyperlinkHighlightingResult(val range: RdTextRange, val tooltip: String?) : HyperlinkHighlightingResultBase()

data class HyperlinkHighlightingDumpModeResult(val message: String) : HyperlinkHighlightingResultBase()

class HyperlinkHighlightingModel : com.jetbrains.rd.framework.base.RdExtBase() {
  val elementRange: RdCall<HyperlinkHighlightingArgs, HyperlinkHighlightingResultBase?> = bindableChild("elementRange", RdCall())
}

val Solution.hyperlinkHighlightingModel: HyperlinkHighlightingModel
  get() = getOrCreateExtension("hyperlinkHighlightingModel", HyperlinkHighlightingModel::class) { HyperlinkHighlightingModel() }

enum class RdEditorActionAvailabilityHintCondition { RdCaretInsideRangeCondition, RdCaretOnEndCondition, RdCaretOnStartCondition }

data class RdEditorActionAvailabilityHint(val actionId: String, val condition: RdEditorActionAvailabilityHintCondition, val backend: Boolean)
