// Stand-in for the IDE platform: a setting by key and plugin, with tags that tell what it belongs to, and the answers of settings controllers.
package com.intellij.platform.settings

import com.intellij.ide.settings.RemoteSettingInfo
import com.intellij.openapi.extensions.PluginId

interface SettingTag

/** The setting is a property of the state of a persistent component. */
data class PersistenceStateComponentPropertyTag(val componentName: String) : SettingTag

/** How the setting is synced with the frontends. */
data class RemoteSettingTag(val info: RemoteSettingInfo) : SettingTag

class SettingDescriptor<T>(val key: String, val pluginId: PluginId, val tags: Collection<SettingTag> = emptyList()) {
  override fun toString(): String = "${pluginId.idString}.$key"
}

/** A controller's answer to a read: the value, or that the controller has none for the setting. */
class GetResult private constructor(val value: Any?, val isResolved: Boolean) {
  companion object {
    fun resolved(value: Any?): GetResult = GetResult(value, true)

    fun inapplicable(): GetResult = GetResult(null, false)
  }
}

/** A controller's answer to a write. */
enum class SetResult {
  DONE, FORBID, INAPPLICABLE;

  companion object {
    fun done(): SetResult = DONE

    fun forbid(): SetResult = FORBID

    fun inapplicable(): SetResult = INAPPLICABLE
  }
}
