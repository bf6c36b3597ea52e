// Stand-in for the generated protocol models: the host's settings pages shown on a client, searchable options, registry and shared settings.
package com.jetbrains.codeWithMe.model

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.base.RdBindableBase
import com.jetbrains.rd.framework.base.RdExtBase
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.framework.impl.RdMap
import com.jetbrains.rd.framework.impl.RdOptionalProperty
import com.jetbrains.rd.framework.impl.RdProperty
import com.jetbrains.rd.framework.impl.RdSignal
import com.jetbrains.rd.ide.model.RdProjectId

data class ConfigurableChild(val id: String, val displayName: String?, val weight: Int)

data class ConfigurableGroupInfo(val id: String, val parentId: String?, val weight: Int, val displayName: String?, val description: String?)

data class ConfigurableInfo(
  val id: String,
  val parentId: String?,
  val displayName: String,
  val description: String?,
  val children: List<ConfigurableChild>?,
  val weight: Int,
  val isTopComponentProvider: Boolean,
  val projectId: RdProjectId?,
  val configurableClass: String,
)

/** What a settings page shows: a control, or nothing. */
abstract class ConfigurableComponentContent

class BeControlConfigurableComponentContent(val control: BeControl) : ConfigurableComponentContent()

/**
 * A plain class, so two instances are equal only if they are the same object. An rd-generated
 * class with no fields treats any two instances of the same type as equal.
 */
class EmptyConfigurableComponentContent : ConfigurableComponentContent()

class ConfigurableComponent : RdBindableBase() {
  val content = bindableChild("content", RdOptionalProperty<ConfigurableComponentContent>())
}

class TopComponentControllerModel : RdBindableBase() {
  val topLeftComponent = bindableChild("topLeftComponent", RdProperty<BeControl?>(null))
  val showProgress = bindableChild("showProgress", RdSignal<Boolean>())
  val showProject = bindableChild("showProject", RdSignal<Boolean>())
}

class TopComponentModel : RdBindableBase() {
  val topComponentControllerModel = bindableChild("topComponentControllerModel", RdOptionalProperty<TopComponentControllerModel>())
  val topComponent = bindableChild("topComponent", RdOptionalProperty<BeControl>())
}

/** One settings page the client opened. */
class ConfigurableModel : RdBindableBase() {
  val apply = bindableChild("apply", RdSignal<Unit>())
  val reset = bindableChild("reset", RdSignal<Unit>())
  val checkIsModified = bindableChild("checkIsModified", RdSignal<Unit>())
  val isModified = bindableChild("isModified", RdOptionalProperty<Boolean>())
  val contentComponent = bindableChild("contentComponent", RdProperty<ConfigurableComponent?>(null))
  val topComponentModel = bindableChild("topComponentModel", RdProperty<TopComponentModel?>(null))
}

/** One opening of the settings dialog on the client; pages the client opens appear in [configurablesModels] by id. */
class RemoteSettingsSession(val configurables: List<ConfigurableInfo>, val groups: List<ConfigurableGroupInfo>) : RdBindableBase() {
  val canBeDisposed = bindableChild("canBeDisposed", RdProperty(false))
  val plannedToDispose = bindableChild("plannedToDispose", RdProperty(false))
  val navigate = bindableChild("navigate", RdSignal<String>())
  val apply = bindableChild("apply", RdSignal<Unit>())
  val cancel = bindableChild("cancel", RdSignal<Unit>())
  val updateSpotlights = bindableChild("updateSpotlights", RdSignal<String>())
  val configurablesModels = bindableChild("configurablesModels", RdMap<String, ConfigurableModel>())
}

data class RemoteSettingsSessionKey(val projectId: RdProjectId?)

class RemoteSettingsModel : RdExtBase() {
  val remoteSettingsSessions = bindableChild("remoteSettingsSessions", RdMap<RemoteSettingsSessionKey, RemoteSettingsSession>())
}

fun IProtocol.getRemoteSettingsModel(): RemoteSettingsModel = getOrCreateExtension(RemoteSettingsModel::class) { RemoteSettingsModel() }

data class SearchableOption(val key: String, val path: String?, val hit: String?, val configurableId: String, val groupName: String?)

class RemoteSearchableOptionsModel : RdExtBase() {
  val requestOptions = bindableChild("requestOptions", RdCall<Unit, List<SearchableOption>>())
}

val IProtocol.remoteSearchableOptions: RemoteSearchableOptionsModel
  get() = getOrCreateExtension(RemoteSearchableOptionsModel::class) { RemoteSearchableOptionsModel() }

data class BooleanRegistryValueModel(val key: String, val value: Boolean)

class RemoteRegistryModel : RdExtBase() {
  val setBooleanValue = bindableChild("setBooleanValue", RdSignal<BooleanRegistryValueModel>())
}

class SyncedSettingsModel : RdExtBase() {
  val dataSharingEnabled = bindableChild("dataSharingEnabled", RdOptionalProperty<Boolean>())
}
