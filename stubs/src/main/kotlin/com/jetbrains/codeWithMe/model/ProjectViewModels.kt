// Stand-in for the generated protocol models: the project view panes a client shows, and where the client's focus is.
package com.jetbrains.codeWithMe.model

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.framework.base.RdBindableBase
import com.jetbrains.rd.framework.base.RdExtBase
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.framework.impl.RdList
import com.jetbrains.rd.framework.impl.RdMap
import com.jetbrains.rd.framework.impl.RdOptionalProperty
import com.jetbrains.rd.framework.impl.RdProperty
import com.jetbrains.rd.framework.impl.RdSignal
import com.jetbrains.rd.ide.model.IconModel
import com.jetbrains.rd.ide.model.RdDndActionType
import com.jetbrains.rd.ide.model.RdDndOrderType
import com.jetbrains.rd.ide.model.RdDndTargetType
import com.jetbrains.rd.ide.model.RdFileId
import com.jetbrains.rd.ide.model.RdSimpleTextAttributes
import com.jetbrains.rd.ide.model.RemoteFileAddress
import com.jetbrains.rd.ide.model.Solution

data class RdProjectViewNavigation(val ids: List<Int>, val requestFocus: Boolean, val openInRightSplit: Boolean)

data class RdProjectViewNavigateByPath(val path: String, val requestFocus: Boolean)

/** The client's request to select a file in the project view. */
abstract class RdProjectViewSelectFromFrontend(val requestFocus: Boolean)

class RdProjectViewSelectByFileId(val fileId: RdFileId, requestFocus: Boolean) : RdProjectViewSelectFromFrontend(requestFocus)

class RdProjectViewSelectByPath(val path: String, requestFocus: Boolean) : RdProjectViewSelectFromFrontend(requestFocus)

/** A drag and drop the client made in or into the project view; node ids are those of the pane's items. */
abstract class AbstractRdProjectViewDndAction {
  abstract val actionType: RdDndActionType
  abstract val orderType: RdDndOrderType
}

data class DndItemsInsideSelf(
  val source: List<Int>, val target: Int, override val actionType: RdDndActionType, override val orderType: RdDndOrderType,
) : AbstractRdProjectViewDndAction()

data class DndFileFromClientFsToBackend(
  val remoteFiles: List<RemoteFileAddress>, val target: Int, override val actionType: RdDndActionType, override val orderType: RdDndOrderType,
) : AbstractRdProjectViewDndAction()

data class DndFileFromBackendToClientFs(
  val source: List<Int>, override val actionType: RdDndActionType, override val orderType: RdDndOrderType,
) : AbstractRdProjectViewDndAction()

/** The result of a drag and drop in the project view. */
abstract class AbstractRdProjectViewDndResult

class DndEmptyResult : AbstractRdProjectViewDndResult()

data class DndFileFromBackendToClientFsResult(val files: List<RemoteFileAddress>) : AbstractRdProjectViewDndResult()

data class RdColoredFragment(val text: String, val toolTip: String?, val attributes: RdSimpleTextAttributes)

/** How a node of the project view looks; [scope] names the scope the node's file is in. */
data class RdProjectViewItemDescriptor(
  val presentation: List<RdColoredFragment>,
  val icon: IconModel?,
  val hasChildren: Boolean,
  val canNavigate: Boolean,
  val canNavigateToSource: Boolean,
  val expandOnDoubleClick: Boolean,
  val scope: String?,
  val isDirectory: Boolean,
  val fileStatus: String,
  val path: String?,
  val sortKey: Int,
  val dndTargetType: RdDndTargetType,
)

data class RdProjectViewItem(val parentId: Int?, val descriptor: RdProjectViewItemDescriptor)

/** The client's selection of a file in a pane, by id or by path. */
data class RdProjectViewSelectRequest(val fileId: RdFileId?, val filePath: String?, val requestFocus: Boolean)

data class RdPaneSubId(val id: String, val name: String?, val icon: IconModel?)

/** A pane of the project view. */
abstract class RdProjectViewPaneBase(
  val id: String,
  val title: String,
  val weight: Int,
  val isDefault: Boolean,
  val icon: IconModel?,
  val popupActionGroup: String,
) : RdBindableBase()

/** A pane whose tree the host sends node by node, loading children as the client expands them. */
class RdProjectViewAsyncPane(
  val dndEnabled: Boolean,
  id: String,
  title: String,
  weight: Int,
  isDefault: Boolean,
  icon: IconModel?,
  popupActionGroup: String,
) : RdProjectViewPaneBase(id, title, weight, isDefault, icon, popupActionGroup) {
  val items = bindableChild("items", RdMap<Int, RdProjectViewItem>())
  val selection = bindableChild("selection", RdProperty<Int?>(null))
  val select = bindableChild("select", RdSignal<RdProjectViewSelectRequest>())
  val activate = bindableChild("activate", RdSignal<Unit>())
  val update = bindableChild("update", RdSignal<Int?>())
  val childrenLoaded = bindableChild("childrenLoaded", RdSignal<Int?>())
  val expand = bindableChild("expand", RdCall<Int?, Unit>())
  val expandByPath = bindableChild("expandByPath", RdCall<String, Int>())
  val expandById = bindableChild("expandById", RdCall<RdFileId, Int>())
  val navigate = bindableChild("navigate", RdCall<RdProjectViewNavigation, Unit>())
  val navigateByPath = bindableChild("navigateByPath", RdCall<RdProjectViewNavigateByPath, Unit>())
  val dnd = bindableChild("dnd", RdCall<AbstractRdProjectViewDndAction, AbstractRdProjectViewDndResult>())
}

/** A pane shown as the host's converted component. */
class RdProjectViewBePane(
  id: String,
  title: String,
  weight: Int,
  isDefault: Boolean,
  icon: IconModel?,
  popupActionGroup: String,
) : RdProjectViewPaneBase(id, title, weight, isDefault, icon, popupActionGroup) {
  val subIds = bindableChild("subIds", RdProperty<List<RdPaneSubId>>(emptyList()))
  val control = bindableChild("control", RdOptionalProperty<BeControl>())
  val setSubId = bindableChild("setSubId", RdSignal<String>())
  val expandByPath = bindableChild("expandByPath", RdCall<String, Boolean>())
}

/** What the project is made of, for the client's project view. */
class ProjectViewContentModel : RdBindableBase() {
  val projectName = bindableChild("projectName", RdOptionalProperty<String>())
  val moduleNames = bindableChild("moduleNames", RdList<String>())
  val contentRoots = bindableChild("contentRoots", RdList<String>())
  val moduleRoots = bindableChild("moduleRoots", RdList<String>())
}

class ProjectViewModel : RdExtBase() {
  val panes = bindableChild("panes", RdList<RdProjectViewPaneBase>())
  val contentModel = bindableChild("contentModel", ProjectViewContentModel())
  val currentPane = bindableChild("currentPane", RdProperty<String?>(null))
  val focusProjectWindow = bindableChild("focusProjectWindow", RdSignal<Boolean>())
}

@get:JvmName("projectViewModelProperty")
val Solution.projectViewModel: ProjectViewModel get() = getProjectViewModel()

fun Solution.getProjectViewModel(): ProjectViewModel = getOrCreateExtension("projectViewModel", ProjectViewModel::class) { ProjectViewModel() }

/** Where in the client's UI the user's focus is. */
abstract class RdFocusLocation

class RdEditorAreaFocusLocation : RdFocusLocation()

/** A tool window, and where in it when a focus handler knows (e.g. an [RdConsoleFocusNode]). */
data class RdToolWindowFocusLocation(val toolWindowId: String, val node: Any? = null) : RdFocusLocation()

data class RdConsoleFocusNode(val isCommandEditor: Boolean)

class UserFocusModel : RdExtBase() {
  val currentFocus = bindableChild("currentFocus", RdProperty<RdFocusLocation?>(null))
  val jumpTo = bindableChild("jumpTo", RdSignal<RdToolWindowFocusLocation>())
}

val Solution.userFocusModel: UserFocusModel get() = getOrCreateExtension("userFocusModel", UserFocusModel::class) { UserFocusModel() }
