// Stand-in for the generated protocol models: completion items, lookups and parameter info shown in a client's editor.
package com.jetbrains.rd.ide.model

import com.jetbrains.ide.model.popups.RdIntentionPreviewInfo
import com.jetbrains.rd.framework.base.RdBindableBase
import com.jetbrains.rd.framework.base.RdExtBase
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.framework.impl.RdOptionalProperty
import com.jetbrains.rd.framework.impl.RdProperty
import com.jetbrains.rd.framework.impl.RdSignal

enum class CompletionItemType { Default, TemplateItem }

data class CompletionPresentationPart(val text: String, val isGrayed: Boolean, val effectStyle: EffectStyle, val fontStyle: FontStyle)

data class CompletionPresentationModel(val parts: List<CompletionPresentationPart>)

data class CompletionItem(
  val text: String,
  val presentation: CompletionPresentationModel,
  val typeText: String?,
  val icon: IconModel?,
  val id: Int,
  val priority: Int,
  val type: CompletionItemType,
  val lookupStrings: List<String>,
  val prefix: String?,
  val prefixOffset: Int,
  val isInsertNonInteractive: Boolean,
  val isWorthShowingInAutoPopup: Boolean,
  val filterMask: Int,
  val speculativeInsert: String?,
  val hasCustomPreview: Boolean,
  val isInsertStopper: Boolean,
  val isSeparator: Boolean,
)

class CompletionModel : RdExtBase()

val TextControlModel.completionModel: CompletionModel
  get() = getOrCreateExtension("completionModel", CompletionModel::class) { CompletionModel() }

/** A lookup shown for a text control; [previewItem] answers the preview of an item by its id. */
class CustomLookupModel(val id: Int, val ownerId: String, val isRider: Boolean, val suppressDefaultCharFilters: Boolean) : RdBindableBase() {
  val previewItem: RdCall<Int, RdIntentionPreviewInfo?> = bindableChild("previewItem", RdCall())
  val mayHaveCustomPreview: RdProperty<Boolean> = bindableChild("mayHaveCustomPreview", RdProperty(false))
  val calculating: RdProperty<Boolean> = bindableChild("calculating", RdProperty(false))
  val items: RdProperty<List<CompletionItem>> = bindableChild("items", RdProperty(emptyList()))
  val selectedIndex: RdProperty<Int> = bindableChild("selectedIndex", RdProperty(-1))
  /** The client released the mouse on the item at this index: it is chosen. */
  val itemReleased: RdSignal<Int> = bindableChild("itemReleased", RdSignal())
  /** The client asks for the lookup's state again. */
  val poll: RdSignal<Unit> = bindableChild("poll", RdSignal())
}

class LookupModel : RdExtBase() {
  val customLookup: RdProperty<CustomLookupModel?> = bindableChild("customLookup", RdProperty(null))
}

val TextControlModel.lookupModel: LookupModel
  get() = getOrCreateExtension("lookupModel", LookupModel::class) { LookupModel() }

data class Range(val startOffset: Int, val endOffset: Int)

/** One signature shown by parameter info. */
abstract class SignatureItemBase

data class SignatureItem(
  val text: String,
  val startOffsets: List<Int>,
  val endOffsets: List<Int>,
  val current: Int,
  val isDeprecated: Boolean,
  val isDisabled: Boolean,
) : SignatureItemBase()

data class HtmlRawSignatureItem(val htmlText: String, val current: Int, val isDeprecated: Boolean, val isDisabled: Boolean) : SignatureItemBase()

data class RawParameterPresentationItem(val nameAndTypeHtml: String, val defaultValueHtml: String?, val isMismatched: Boolean)

data class RawSignaturePresentationItem(
  val parameters: List<RawParameterPresentationItem>,
  val separator: String,
  val currentParameterIndex: Int,
  val isDeprecated: Boolean,
  val isDisabled: Boolean,
) : SignatureItemBase()

data class RichTextRawSignatureItem(val text: RichTextModel, val current: Int) : SignatureItemBase()

data class ParameterInfoContext(
  val signatures: List<SignatureItemBase>,
  val current: Int?,
  val range: Range,
  val isSingleParameterInfo: Boolean,
  val isShortSignature: Boolean,
)

class ParameterInfoContextsModel(val initialContext: ParameterInfoContext) : RdBindableBase() {
  val context: RdOptionalProperty<ParameterInfoContext> = bindableChild("context", RdOptionalProperty(initialContext))
}

class ParameterInfoModel : RdExtBase() {
  val parameterInfo: RdProperty<ParameterInfoContextsModel?> = bindableChild("parameterInfo", RdProperty(null))
}

val TextControlModel.parameterInfoModel: ParameterInfoModel
  get() = getOrCreateExtension("parameterInfoModel", ParameterInfoModel::class) { ParameterInfoModel() }
