// Stand-in for the generated protocol models: tool windows, the status bar, settings and the color chooser as a client sees them.
package com.jetbrains.rd.ide.model

import com.jetbrains.ide.model.uiautomation.BeBackendIdeAction
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeToolWindow
import com.jetbrains.ide.model.uiautomation.ComponentId
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.base.RdBindableBase
import com.jetbrains.rd.framework.base.RdExtBase
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.framework.impl.RdMap
import com.jetbrains.rd.framework.impl.RdOptionalProperty
import com.jetbrains.rd.framework.impl.RdProperty
import com.jetbrains.rd.framework.impl.RdSet
import com.jetbrains.rd.framework.impl.RdSignal
import com.jetbrains.rd.framework.readNullable
import com.jetbrains.rd.framework.writeNullable

/** A tool window's component, by project and tool window id. */
data class ToolWindowComponentId(val projectId: RdProjectId?, val id: String) : ComponentId() {
  companion object : IMarshaller<ToolWindowComponentId> by marshaller(
    ToolWindowComponentId::class,
    { ToolWindowComponentId(it.readNullable { RdProjectId(it.readString()) }, it.readString()) },
    { b, v -> b.writeNullable(v.projectId) { b.writeString(it.value) }; b.writeString(v.id) },
  )
}

enum class RdToolWindowAccessLevel { Disabled, Readonly, FullAccess }

data class RdContentTabName(val displayName: String)

/** The tool window (and tab in it) a client has active. */
data class RdActiveToolWindow(val toolWindowId: String, val tabName: RdContentTabName?)

class BeIdeaToolWindow(val toolWindow: BeToolWindow) : RdBindableBase() {
  val headerToolbar: RdProperty<List<BeBackendIdeAction>> = bindableChild("headerToolbar", RdProperty(emptyList()))
  val headerToolbarWest: RdProperty<List<BeBackendIdeAction>> = bindableChild("headerToolbarWest", RdProperty(emptyList()))
  val titleActions: RdProperty<List<BeBackendIdeAction>> = bindableChild("titleActions", RdProperty(emptyList()))
  val additionalGearActions: RdProperty<List<BeBackendIdeAction>> = bindableChild("additionalGearActions", RdProperty(emptyList()))
  val available: RdProperty<Boolean> = bindableChild("available", RdProperty(true))
  val isShowStripeButton: RdProperty<Boolean> = bindableChild("isShowStripeButton", RdProperty(true))
  val accessLevel: RdOptionalProperty<RdToolWindowAccessLevel> = bindableChild("accessLevel", RdOptionalProperty())
  val isSharedAccess: RdProperty<Boolean> = bindableChild("isSharedAccess", RdProperty(false))
}

class ToolWindowModel : RdExtBase() {
  val availableToolWindows: RdMap<String, BeIdeaToolWindow> = bindableChild("availableToolWindows", RdMap())
  val active: RdProperty<RdActiveToolWindow?> = bindableChild("active", RdProperty(null))
  val activeClients: RdMap<String, RdActiveToolWindow> = bindableChild("activeClients", RdMap())
}

val Solution.toolWindowModel: ToolWindowModel
  get() = getOrCreateExtension("toolWindowModel", ToolWindowModel::class) { ToolWindowModel() }

/** How a status bar widget looks; clicks on it come back as mouse events. */
abstract class WidgetPresentationModel : RdBindableBase() {
  val shortcutText: RdProperty<String?> = bindableChild("shortcutText", RdProperty(null))
  val tooltipText: RdProperty<String?> = bindableChild("tooltipText", RdProperty(null))
  val click: RdSignal<MouseEventModel> = bindableChild("click", RdSignal())
}

class TextWidgetPresentationModel : WidgetPresentationModel() {
  val text: RdProperty<String?> = bindableChild("text", RdProperty(null))
  val alignment: RdProperty<Float> = bindableChild("alignment", RdProperty(0f))
}

class IconWidgetPresentationModel : WidgetPresentationModel() {
  val icon: RdProperty<IconModel?> = bindableChild("icon", RdProperty(null))
}

class MultipleTextValuesWidgetPresentationModel : WidgetPresentationModel() {
  val selectedValue: RdProperty<String?> = bindableChild("selectedValue", RdProperty(null))
  val icon: RdProperty<IconModel?> = bindableChild("icon", RdProperty(null))
  val showPopup: RdSignal<RectangleModel?> = bindableChild("showPopup", RdSignal())
}

abstract class WidgetModel(val anchor: String?) : RdBindableBase()

class PredefinedWidgetModel(val presentation: WidgetPresentationModel, anchor: String?) : WidgetModel(anchor) {
  val updated: RdSignal<Unit> = bindableChild("updated", RdSignal())
}

/** A widget with a component of its own. */
class CustomWidgetModel(val component: BeControl, anchor: String?) : WidgetModel(anchor) {
  val click: RdSignal<RectangleModel?> = bindableChild("click", RdSignal())
}

class StatusBarModel : RdExtBase() {
  val id2Widgets: RdMap<String, WidgetModel> = bindableChild("id2Widgets", RdMap())
}

val Solution.statusBarModel: StatusBarModel
  get() = getOrCreateExtension("statusBarModel", StatusBarModel::class) { StatusBarModel() }

data class LocaleAndRegionModel(val locale: String, val region: String)

data class HelperInfoRequest(val helperName: String, val projectId: RdProjectId?)

class SettingsModel : RdExtBase() {
  val collectHelperInfo: RdCall<HelperInfoRequest, String> = bindableChild("collectHelperInfo", RdCall())
  val frontendLocaleAndRegion: RdProperty<LocaleAndRegionModel?> = bindableChild("frontendLocaleAndRegion", RdProperty(null))
  val backendLocaleAndRegion: RdOptionalProperty<LocaleAndRegionModel> = bindableChild("backendLocaleAndRegion", RdOptionalProperty())
  val projectIsReady: RdMap<RdProjectId, Boolean> = bindableChild("projectIsReady", RdMap())
}

val IProtocol.settingsModel: SettingsModel get() = getOrCreateExtension(SettingsModel::class) { SettingsModel() }

enum class ColorPickerType { DIALOG, POPUP }

data class ColorChooserParam(
  val caption: String?,
  val preselectedColor: RdColor?,
  val enableOpacity: Boolean,
  val opacityInPercent: Boolean,
  val type: ColorPickerType,
)

class ColorChooserSession(val projectId: RdProjectId?, val params: ColorChooserParam) : RdBindableBase() {
  val colorChanged: RdSignal<RdColor?> = bindableChild("colorChanged", RdSignal())
  val closed: RdSignal<RdColor?> = bindableChild("closed", RdSignal())
}

class ColorChooserModel : RdExtBase() {
  val colorChooserSessions: RdSet<ColorChooserSession> = bindableChild("colorChooserSessions", RdSet())
}

fun IProtocol.getColorChooserModel(): ColorChooserModel = getOrCreateExtension(ColorChooserModel::class) { ColorChooserModel() }
