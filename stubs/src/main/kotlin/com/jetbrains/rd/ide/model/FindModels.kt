// Stand-in for the generated protocol models: find usages, file structure, navigation and quick documentation.
package com.jetbrains.rd.ide.model

import com.jetbrains.ide.model.popups.RdPopupWindowContext
import com.jetbrains.rd.framework.base.RdBindableBase
import com.jetbrains.rd.framework.base.RdExtBase
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.framework.impl.RdList
import com.jetbrains.rd.framework.impl.RdMap
import com.jetbrains.rd.framework.impl.RdOptionalProperty
import com.jetbrains.rd.framework.impl.RdProperty
import com.jetbrains.rd.framework.impl.RdSignal

data class RdUsagePosition(
  val line: Int,
  val column: Int,
  val startColumn: Int,
  val endColumn: Int,
  val startOffset: Int,
  val endOffset: Int,
  val filePath: String,
)

data class RdUsageGroup(val ruleId: String, val text: String, val icon: IconModel?)

/** A usage found; [index] identifies it in its session. */
abstract class RdUsageBase(
  val index: Int,
  val plainText: String,
  val isAccessedForReading: Boolean,
  val isAccessedForWriting: Boolean,
  val startOffset: Int,
  val endOffset: Int,
  val documentId: RdDocumentId?,
  val icon: IconModel?,
  val groups: List<RdUsageGroup>,
  val tooltip: String?,
  val isExcluded: Boolean,
)

/**
 * This is not a data class and has no equals override, so two usages with the same fields are
 * unequal here. rdgen-generated structs override equals and hashCode to compare field by field.
 */
class RdMergeableUsage(
  val position: RdUsagePosition, index: Int, plainText: String, isAccessedForReading: Boolean, isAccessedForWriting: Boolean,
  startOffset: Int, endOffset: Int, documentId: RdDocumentId?, icon: IconModel?, groups: List<RdUsageGroup>, tooltip: String?, isExcluded: Boolean,
) : RdUsageBase(index, plainText, isAccessedForReading, isAccessedForWriting, startOffset, endOffset, documentId, icon, groups, tooltip, isExcluded)

class RdUsage(
  val text: RichTextModel, index: Int, plainText: String, isAccessedForReading: Boolean, isAccessedForWriting: Boolean,
  startOffset: Int, endOffset: Int, documentId: RdDocumentId?, icon: IconModel?, groups: List<RdUsageGroup>, tooltip: String?, isExcluded: Boolean,
) : RdUsageBase(index, plainText, isAccessedForReading, isAccessedForWriting, startOffset, endOffset, documentId, icon, groups, tooltip, isExcluded)

data class RdUsageUpdateInfo(val isValid: Boolean, val range: RdTextRange)

data class RdUsageNavigationData(val index: Int, val requestFocus: Boolean)

/** The usages of a session, added in batches. */
class RdUsageList(val title: String, val placeholder: Unit) : RdBindableBase() {
  val items: RdList<List<RdUsageBase>> = bindableChild("items", RdList())
  val updateItem: RdCall<Int, RdUsageUpdateInfo> = bindableChild("updateItem", RdCall())
  val navigateTo: RdCall<RdUsageNavigationData, Unit> = bindableChild("navigateTo", RdCall())
}

class RdUsageTarget(val index: Int, val name: String, val icon: IconModel?) : RdBindableBase() {
  val isValid: RdProperty<Boolean> = bindableChild("isValid", RdProperty(true))
}

class RdUsageTargetList(val nodeText: String, val targets: List<RdUsageTarget>) : RdBindableBase() {
  val navigateTo: RdSignal<RdUsageNavigationData> = bindableChild("navigateTo", RdSignal())
}

data class RdAddPerformOperationActionRequest(
  val commandName: String?,
  val cannotMakeString: String,
  val shortDescription: String,
  val checkReadOnlyStatus: Boolean,
)

abstract class RdUsagesSession(val usages: RdUsageList, val targets: RdUsageTargetList, isSearchComplete: Boolean?) : RdBindableBase() {
  val isSearchComplete: RdOptionalProperty<Boolean> =
    bindableChild("isSearchComplete", if (isSearchComplete == null) RdOptionalProperty() else RdOptionalProperty(isSearchComplete))
  val addPerformOperationAction: RdCall<RdAddPerformOperationActionRequest, Unit> = bindableChild("addPerformOperationAction", RdCall())
}

/** Where a show-usages popup goes in an editor's screen coordinates. */
data class RdEditorScreenPositionPopupWindowContext(val textControlId: TextControlId?, val x: Int, val y: Int) : RdPopupWindowContext()

class RdShowUsagesSession(
  val textControlId: TextControlId?,
  val popupContext: RdEditorScreenPositionPopupWindowContext?,
  val scopeName: String,
  val maxUsages: Int,
  val searchTargetString: String,
  usages: RdUsageList,
  targets: RdUsageTargetList,
  val navigateToSingleUsageImmediately: Boolean,
) : RdUsagesSession(usages, targets, null) {
  val runFindUsages: RdSignal<Unit> = bindableChild("runFindUsages", RdSignal())
  val runFindUsagesSettings: RdSignal<Unit> = bindableChild("runFindUsagesSettings", RdSignal())
  val showMoreUsages: RdSignal<Unit> = bindableChild("showMoreUsages", RdSignal())
  val changeScope: RdSignal<String> = bindableChild("changeScope", RdSignal())
  val maximalScopeProposed: RdSignal<Unit> = bindableChild("maximalScopeProposed", RdSignal())
}

class RdFindUsagesSession(
  val isShowCancelButton: Boolean,
  val tabText: String,
  usages: RdUsageList,
  targets: RdUsageTargetList,
  isSearchComplete: Boolean,
) : RdUsagesSession(usages, targets, isSearchComplete) {
  val reRun: RdSignal<Unit> = bindableChild("reRun", RdSignal())
  val canReRun: RdProperty<Boolean> = bindableChild("canReRun", RdProperty(false))
}

class RdUsageGroupingRule(
  val id: String,
  val title: String,
  val icon: IconModel?,
  val rank: Int,
  val isVisible: Boolean,
  val isSupported: Boolean,
  val isToggleable: Boolean,
  val isPersistent: Boolean,
  val groupingActionId: String?,
  val isGroupingActionInverted: Boolean,
) : RdBindableBase() {
  val enabled: RdProperty<Boolean> = bindableChild("enabled", RdProperty(false))
}

data class RdUsageGroupingRuleList(val rules: List<RdUsageGroupingRule>)

class FindUsagesModel : RdExtBase() {
  val sessions: RdMap<Int, RdUsagesSession> = bindableChild("sessions", RdMap())
  val groupingRules: RdOptionalProperty<RdUsageGroupingRuleList> = bindableChild("groupingRules", RdOptionalProperty())
  val resetMaximalScopeContext: RdSignal<Unit> = bindableChild("resetMaximalScopeContext", RdSignal())
}

val Solution.findUsagesHost: FindUsagesModel
  get() = getOrCreateExtension("findUsagesHost", FindUsagesModel::class) { FindUsagesModel() }

enum class StructureType { Full }

data class StructureTimestamp(val documentId: RdDocumentId, val version: AbstractDocumentVersion?)

data class CodeStructureTreeNode(
  val id: Int,
  val children: List<Int>,
  val inheritedFrom: List<String>,
  val searchableText: List<String>,
  val isNavigatable: Boolean,
  val startOffset: Int,
  val navigationOffset: Int,
  val text: String,
  val shortText: String,
  val icon: IconModel?,
  val declarationRange: RdTextRange?,
  val isInherited: Boolean,
)

data class CodeStructureTreeNodesList(val type: StructureType, val timestamp: StructureTimestamp?, val nodes: List<CodeStructureTreeNode>)

data class CodeStructureNavigateTo(val node: Int, val requestFocus: Boolean)

class CodeStructureTreeModel : RdExtBase() {
  val navigateTo: RdSignal<CodeStructureNavigateTo> = bindableChild("navigateTo", RdSignal())
  val toolWindowVisible: RdProperty<Boolean> = bindableChild("toolWindowVisible", RdProperty(false))
  val treeNodes: RdOptionalProperty<CodeStructureTreeNodesList> = bindableChild("treeNodes", RdOptionalProperty())
}

val Solution.codeStructureTreeModel: CodeStructureTreeModel
  get() = getOrCreateExtension("codeStructureTreeModel", CodeStructureTreeModel::class) { CodeStructureTreeModel() }

/** A request to open a file of a project at an offset. */
abstract class Navigation(val projectId: RdProjectId, val offset: Int)

/**
 * This stub gives no marshaller for this subclass or its abstract base. rdgen-generated structs
 * carry one in a companion object: an abstract declaration for the base and a marshaller for each
 * concrete kind.
 */
class NavigationByPath(projectId: RdProjectId, val pathToFile: String, offset: Int) : Navigation(projectId, offset)

class NavigationByFileId(projectId: RdProjectId, val fileId: RdFileId, offset: Int) : Navigation(projectId, offset)

class ProjectDocumentOperationModel : RdExtBase() {
  val navigate: RdSignal<Navigation> = bindableChild("navigate", RdSignal())
  val navigateAsync: RdCall<Navigation, Boolean> = bindableChild("navigateAsync", RdCall())
}

data class TooltipLinkClick(val editorId: TextControlId, val refPrefix: String, val refSuffix: String)

class NavigationModel : RdExtBase() {
  val tooltipLinkClicked: RdSignal<TooltipLinkClick> = bindableChild("tooltipLinkClicked", RdSignal())
}

data class QuickDocElementInfo(
  val text: RichAttributedTextModel,
  val definition: RichAttributedTextModel?,
  val externalUrl: String?,
  val tooltip: String?,
  val locationText: String?,
  val locationIcon: IconModel?,
)

class QuickDocSession(val info: QuickDocElementInfo, val editorId: TextControlId) : RdBindableBase() {
  val fetchInfoByLink: RdCall<String, QuickDocElementInfo> = bindableChild("fetchInfoByLink", RdCall())
}

data class QuickDocRequest(
  val editorId: TextControlId,
  val offset: Int,
  val isHover: Boolean,
  val completionRequestId: String,
  val completionItemId: String,
)

data class HoverTooltipRequest(val editorId: TextControlId, val offset: Int)

data class HoverTooltip(val actionId: String, val text: String)

class QuickDocHostModel : RdExtBase() {
  val startQuickDocSession: RdCall<QuickDocRequest, QuickDocSession?> = bindableChild("startQuickDocSession", RdCall())
  val calcHoverTooltip: RdCall<HoverTooltipRequest, HoverTooltip?> = bindableChild("calcHoverTooltip", RdCall())
}

val Solution.quickDocHostModel: QuickDocHostModel
  get() = getOrCreateExtension("quickDocHostModel", QuickDocHostModel::class) { QuickDocHostModel() }
