// Stand-in for the generated protocol models: find in project and the search-everywhere contributors, scopes and filters.
package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.framework.base.RdBindableBase
import com.jetbrains.rd.framework.base.RdExtBase
import com.jetbrains.rd.framework.impl.RdList
import com.jetbrains.rd.framework.impl.RdMap
import com.jetbrains.rd.framework.impl.RdOptionalProperty
import com.jetbrains.rd.framework.impl.RdProperty
import com.jetbrains.rd.framework.impl.RdSignal
import com.jetbrains.rd.ide.model.ActionRegistrationModel
import com.jetbrains.rd.ide.model.IconModel
import com.jetbrains.rd.ide.model.RdColor
import com.jetbrains.rd.ide.model.RdFileId
import com.jetbrains.rd.ide.model.RdTextChunk
import com.jetbrains.rd.ide.model.Solution

/** The options of a find-in-project search; [searchContext] is the name of a find model search context. */
data class RdFindModel(
  val stringToFind: String,
  val isWholeWordsOnly: Boolean,
  val isRegularExpressions: Boolean,
  val isCaseSensitive: Boolean,
  val isProjectScope: Boolean,
  val fileFilter: String?,
  val moduleName: String?,
  val searchContext: String,
)

/**
 * A plain data class with no marshaller companion, unlike rd-generated structs, whose companion
 * object implements IMarshaller and reads and writes each field.
 */
data class RdFindInProjectUsage(
  val chunks: List<RdTextChunk>,
  val line: Int,
  val navigationOffset: Int,
  val usageLength: Int,
  val fileId: RdFileId,
  val path: String,
)

/** One search: the host sends its usages to [consumer], then fires [ready]. */
class RdFindInProjectSession(val model: RdFindModel) : RdBindableBase() {
  val consumer = bindableChild("consumer", RdSignal<RdFindInProjectUsage>())
  val ready = bindableChild("ready", RdSignal<Unit>())
}

data class RdFindInProjectNavigation(val fileId: RdFileId, val offset: Int, val requestFocus: Boolean)

class FindInProjectModel : RdExtBase() {
  val session = bindableChild("session", RdProperty<RdFindInProjectSession?>(null))
  val navigate = bindableChild("navigate", RdSignal<RdFindInProjectNavigation>())
  val fileMasks = bindableChild("fileMasks", RdList<String>())
}

val Solution.findInProjectModel: FindInProjectModel
  get() = getOrCreateExtension("findInProjectModel", FindInProjectModel::class) { FindInProjectModel() }

/** A search scope offered by a contributor, or a separator between scopes. */
abstract class ScopeDescriptorModelBase

data class ScopeSeparatorModel(val name: String?) : ScopeDescriptorModelBase()

data class ScopeDescriptorModel(val name: String?, val icon: IconModel?, val color: RdColor?) : ScopeDescriptorModelBase()

class FilterItemModel(val text: String?, val icon: IconModel?) : RdBindableBase() {
  val selected = bindableChild("selected", RdProperty(false))
}

class FilterModel(val items: List<FilterItemModel>) : RdBindableBase()

/** A contributor's scope control: a chooser of scopes or a checkbox. */
abstract class ScopeChooserModelBase : RdBindableBase() {
  val isEverywhere = bindableChild("isEverywhere", RdProperty(false))
}

class ScopeChooserModel(val scopes: List<ScopeDescriptorModelBase>) : ScopeChooserModelBase() {
  val selected = bindableChild("selected", RdOptionalProperty<ScopeDescriptorModelBase>())
}

class ScopeCheckboxModel(val text: String?) : ScopeChooserModelBase()

class SearchEverywhereContributorModel(
  val groupName: String,
  val sortWeight: Int,
  val showInFindResults: Boolean,
  val isDumbAware: Boolean,
) : RdBindableBase() {
  val isAvailable = bindableChild("isAvailable", RdProperty(false))
  val shownInSeparateTab = bindableChild("shownInSeparateTab", RdProperty(false))
  val scopeChooser = bindableChild("scopeChooser", RdProperty<ScopeChooserModelBase?>(null))
  val filter = bindableChild("filter", RdProperty<FilterModel?>(null))
  val otherActions = bindableChild("otherActions", RdProperty<List<ActionRegistrationModel>>(emptyList()))
  val onActionsChanged = bindableChild("onActionsChanged", RdSignal<Unit>())
}

class SearchEverywhereModel : RdBindableBase() {
  val contributors = bindableChild("contributors", RdMap<String, SearchEverywhereContributorModel>())
}
