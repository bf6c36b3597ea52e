package com.jetbrains.rdserver.settings

import com.intellij.ide.settings.RemoteSettingInfo
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.platform.settings.GetResult
import com.intellij.platform.settings.SettingDescriptor
import com.jetbrains.rd.ide.model.SettingsModel
import com.jetbrains.rd.platform.codeWithMe.settings.RdSettingsStorageService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

private val logger = logger<BackendBroadcastSettingsStorageService>()

/**
 * Backend version of [RdSettingsStorageService] that acts as a proxy:
 * only `setItem` and `getItem` may be called, every other member throws.
 *
 * `setItem` and `getItem` are delegated to the [BackendPerClientSettingsStorageService] of the controller session.
 * For settings that are allowed in CWM and flow only from the backend, the call is also broadcast
 * to the per-client storages of all guest sessions; the results of the guests are discarded.
 * A value set on a guest is always reloaded there, on the controller only when the setting is allowed in CWM.
 **/
@Service(Service.Level.APP, Service.Level.PROJECT)
internal class BackendBroadcastSettingsStorageService(project: Project?, coroutineScope: CoroutineScope) :
  RdSettingsStorageService(
    project = project,
    coroutineScope = coroutineScope,
    endpoint = RemoteSettingInfo.Endpoint.Backend,
    setSuspendAsync = true
  ) {

  // Application-level constructor: no project is passed.
  @Suppress("unused")
  constructor(coroutineScope: CoroutineScope) : this(null, coroutineScope)

  // Yields null unless exactly one controller session exists.
  private fun getControllerService() =
    componentManager.service<ClientSessionsManager>().getSessions(ClientKind.CONTROLLER).singleOrNull()
      ?.service<BackendPerClientSettingsStorageService>()

  override val isRemoteDev: Boolean
      get() = mustNotBeUsed("isRemoteDev")

  override val endpointConnected: Deferred<*>
      get() = mustNotBeUsed("endpointConnected")

  private fun isBroadcastNeeded(key: SettingDescriptor<*>): Boolean {
    // A key with no remote setting info is never broadcast.
    val remoteSettingInfo = getRemoteSetting(key, key.key) ?: return false

    return remoteSettingInfo.direction == RemoteSettingInfo.Direction.OnlyFromBackend
           && remoteSettingInfo.allowedInCwm
  }

  // Runs the block once per guest session in the order returned; an empty list when no guests are
  // connected.
  private fun <T> forEachGuestStorage(block: (BackendPerClientSettingsStorageService) -> T): List<T> {
    val sessionsManager = componentManager.service<ClientSessionsManager>()
    return sessionsManager.getSessions(ClientKind.GUEST)
      .map {
        val perClientSettingsStorage = it.service<BackendPerClientSettingsStorageService>()
        block(perClientSettingsStorage)
      }
  }

  override fun <T> setItem(key: SettingDescriptor<T>, value: T?): Boolean {
    // Guests are updated before the controller, and their results are ignored; only the
    // controller's result is returned.
    if (isBroadcastNeeded(key)) {
      logger.traceForKey(key) { "Broadcasting `setItem` to guests, key: $key, value: $value" }
      forEachGuestStorage {
        it.setItemAndReload(key, value, true, ReloadReason.LOCAL_HOST_CHANGE)
      }
    }

    // The controller reloads only for settings allowed in CWM; an unknown setting counts as not
    // allowed, so the value is stored without reload.
    val controllerReload = getRemoteSetting(key, key.key)?.allowedInCwm ?: false
    // With no controller session, or more than one, nothing is stored on the controller and false
    // is returned even if guests were updated.
    return getControllerService()?.setItemAndReload(key, value,
                                                    controllerReload,
                                                    ReloadReason.LOCAL_HOST_CHANGE) ?: false
  }

  override fun <T> getItem(key: SettingDescriptor<T>): GetResult {
    if (isBroadcastNeeded(key)) {
      logger.traceForKey(key) { "Broadcasting `getItem` to guests, key: $key" }
      // Guest reads run only for their side effects; the returned values are discarded.
      forEachGuestStorage {
        it.getItem(key)
      }
    }

    // Without a single controller session the result is inapplicable rather than a value.
    return getControllerService()?.getItem(key) ?: GetResult.inapplicable()
  }

  override suspend fun bindWithModel(settingsModel: SettingsModel) {
    mustNotBeUsed("bindWithModel")
  }

  override suspend fun forceReloadComponentState(
    componentName: String,
    effectiveKeys: List<String>,
    reloadReason: ReloadReason,
  ) {
    mustNotBeUsed("forceReloadComponentState")
  }

  // Throws IllegalStateException, so any caller of a member other than getItem or setItem fails at
  // once.
  private fun mustNotBeUsed(methodName: String): Nothing =
    throw IllegalStateException("${BackendBroadcastSettingsStorageService::class.java.simpleName} is a proxy class, `$methodName` must not be called directly, only `getItem` and `setItem` are allowed")
}
