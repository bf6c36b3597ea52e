// Stand-in for the protocol library's IDE integration: the setting values of one endpoint (a client's, or the host's for its clients), and the reloads of the components they belong to.
package com.jetbrains.rd.platform.codeWithMe.settings

import com.intellij.ide.settings.RemoteSettingInfo
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.components.impl.stores.stateStore
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.platform.settings.GetResult
import com.intellij.platform.settings.PersistenceStateComponentPropertyTag
import com.intellij.platform.settings.RemoteSettingTag
import com.intellij.platform.settings.SettingDescriptor
import com.intellij.configurationStore.ComponentStoreImpl
import com.jetbrains.rd.ide.model.SettingsModel
import com.jetbrains.rd.platform.util.idea.LifetimedService
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.flow.MutableSharedFlow

abstract class RdSettingsStorageService(
  project: Project?,
  @Suppress("UNUSED_PARAMETER") coroutineScope: CoroutineScope,
  @Suppress("UNUSED_PARAMETER") endpoint: RemoteSettingInfo.Endpoint,
  @Suppress("UNUSED_PARAMETER") setSuspendAsync: Boolean = false,
) : LifetimedService() {
  enum class ReloadReason { LOCAL_CONTROLLER_CHANGE, LOCAL_HOST_CHANGE, REMOTE_CHANGE }

  class ReloadEvent(val componentName: String, val effectiveKeys: List<String>, val reason: ReloadReason)

  protected val componentManager: ComponentManager = project ?: ApplicationManager.getApplication()
  protected val logger: Logger = Logger.getInstance(javaClass)
  private val values = ConcurrentHashMap<String, Any>()

  /** Components whose settings changed, to be reloaded once the endpoint is connected. */
  protected val reloadFlow: MutableSharedFlow<ReloadEvent> = MutableSharedFlow(extraBufferCapacity = 64)

  /** Completes once the other side of the endpoint is there. */
  abstract val endpointConnected: Deferred<*>

  abstract val isRemoteDev: Boolean

  protected fun getEffectiveKey(key: String, pluginId: String): String = "$pluginId.$key"

  private fun effectiveKey(key: SettingDescriptor<*>) = getEffectiveKey(key.key, key.pluginId.idString)

  protected fun getRemoteSetting(descriptor: SettingDescriptor<*>, @Suppress("UNUSED_PARAMETER") key: String): RemoteSettingInfo? =
    descriptor.tags.filterIsInstance<RemoteSettingTag>().firstOrNull()?.info

  protected fun getComponentName(descriptor: SettingDescriptor<*>): String? =
    descriptor.tags.filterIsInstance<PersistenceStateComponentPropertyTag>().firstOrNull()?.componentName

  protected fun Logger.traceForKey(key: SettingDescriptor<*>, message: () -> String) {
    if (isTraceEnabled) trace("$key: ${message()}")
  }

  /** Whether a change of the setting that comes from the other side is taken. */
  open fun shouldAcceptSettingChange(settingInfo: RemoteSettingInfo): Boolean = true

  /** Keeps the value (null removes it); true when it is kept. */
  open fun <T> setItem(key: SettingDescriptor<T>, value: T?): Boolean {
    if (value == null) values.remove(effectiveKey(key)) else values[effectiveKey(key)] = value
    return true
  }

  open fun <T> getItem(key: SettingDescriptor<T>): GetResult =
    values[effectiveKey(key)]?.let { GetResult.resolved(it) } ?: GetResult.inapplicable()

  /** Serves the endpoint once it is connected: the components of changed settings are reloaded, until the caller is cancelled. */
  open suspend fun bindWithModel(@Suppress("UNUSED_PARAMETER") settingsModel: SettingsModel) {
    endpointConnected.await()
    reloadFlow.collect { forceReloadComponentState(it.componentName, it.effectiveKeys, it.reason) }
  }

  /** Loads the component's state again from its settings file, under the current client. */
  open suspend fun forceReloadComponentState(componentName: String, effectiveKeys: List<String>, reloadReason: ReloadReason) {
    (ApplicationManager.getApplication().stateStore as ComponentStoreImpl).reloadComponent(componentName)
  }
}
