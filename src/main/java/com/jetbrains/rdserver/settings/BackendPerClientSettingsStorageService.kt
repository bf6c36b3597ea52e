package com.jetbrains.rdserver.settings

import com.intellij.codeWithMe.ClientId
import com.intellij.codeWithMe.asContextElement
import com.intellij.ide.settings.RemoteSettingInfo
import com.intellij.openapi.application.EDT
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.platform.settings.SettingDescriptor
import com.intellij.remoteDev.util.onTerminationOrNowSafe
import com.jetbrains.rd.ide.model.settingsModel
import com.jetbrains.rd.platform.codeWithMe.settings.RdSettingsStorageService
import com.jetbrains.rd.platform.rdProjectId
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.adviseUntil
import com.jetbrains.rdserver.core.RemoteClientSessionListener
import com.jetbrains.rdserver.core.protocol
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Backend settings storage of a single client, created for each client app or project session.
 */
class BackendPerClientSettingsStorageService private constructor(
  internal val appSession: ClientAppSession,
  project: Project?,
  coroutineScope: CoroutineScope
) : RdSettingsStorageService(project, coroutineScope, RemoteSettingInfo.Endpoint.Backend) {
  constructor(session: ClientAppSession, coroutineScope: CoroutineScope) : this(session, null, coroutineScope)
  /**
   * A project session keeps its app session. A non-null project makes endpointConnected wait for
   * projectIsReady.
   */
  constructor(session: ClientProjectSession, coroutineScope: CoroutineScope) : this(session.appSession, session.project, coroutineScope)

  // if that's an app session, then it's already connected
  override val endpointConnected = if (project == null) CompletableDeferred(Unit) else CompletableDeferred<Unit>()

  init {
    // Only logs, unlike forceReloadComponentState, which throws on the same mismatch.
    if (ClientId.currentOrNull != appSession.clientId) {
      logger.error("ClientId mismatch: ${ClientId.currentOrNull} != ${appSession.clientId}")
    }

    // Listen for settings changes on the model
    coroutineScope.launch(Dispatchers.EDT + appSession.clientId.asContextElement()) {
      val settingsModel = appSession.protocol.settingsModel
      bindWithModel(settingsModel)
    }
  }

  init {
    if (project != null) {
      // mark the endpoint as connected once the frontend reports this project as ready
      coroutineScope.launch(Dispatchers.EDT + appSession.clientId.asContextElement()) {
        val projectId = project.rdProjectId
        val model = appSession.protocol.settingsModel
        // Returning true ends the subscription, so it stays active only until this project's id is
        // reported ready with a true value.
        model.projectIsReady.adviseUntil(serviceLifetime) { openedProjectId ->
          if (openedProjectId.newValueOpt == true && projectId == openedProjectId.key) {
            endpointConnected.complete(Unit)
            return@adviseUntil true
          }
          return@adviseUntil false
        }
      }
    }

    // Runs at once if the lifetime is already over. Cancelling does nothing once the deferred is
    // complete, so this only fails pending waiters instead of leaving them suspended forever.
    serviceLifetime.onTerminationOrNowSafe {
      endpointConnected.cancel()
    }
  }

  override val isRemoteDev get() = appSession.isController

  /**
   * Reloads the component state when a setting allowed in CWM is changed on the Controller.
   */
  override fun <T> setItem(key: SettingDescriptor<T>, value: T?): Boolean {
    val needReload = appSession.isController &&
      // We're on the Controller and one of its settings has changed.
      // Make sure to reload its component to update its state.
      getRemoteSetting(key, key.key)?.allowedInCwm == true
    // only reload the component if we're on the controller

    return setItemAndReload(key, value, needReload, ReloadReason.LOCAL_CONTROLLER_CHANGE)
  }

  internal fun <T> setItemAndReload(key: SettingDescriptor<T>, value: T?, needReload: Boolean, reloadReason: ReloadReason): Boolean {
    // When the base storage returns false, no reload event is emitted and false is passed on.
    if (!super.setItem(key, value)) return false

    if (needReload) {
      // A key without a component name is still stored, and true is returned without a reload.
      getComponentName(key)?.let {
        reloadFlow.tryEmit(ReloadEvent(it, listOf(getEffectiveKey(key.key, key.pluginId.idString)), reloadReason))
      }
    }

    return true
  }

  /**
   * On the Controller, the reload is done under this client, under the local client, or both, depending on the reason.
   */
  override suspend fun forceReloadComponentState(componentName: String, effectiveKeys: List<String>, reloadReason: ReloadReason) {
    if (ClientId.currentOrNull != appSession.clientId) {
      error("ClientId mismatch: ${ClientId.currentOrNull} != ${appSession.clientId}")
    }

    // Non-controller clients always reload under the current client, whatever the reason.
    if (!appSession.isController) {
      super.forceReloadComponentState(componentName, effectiveKeys, reloadReason)
      return
    }
    when (reloadReason) {
      ReloadReason.LOCAL_CONTROLLER_CHANGE -> {
        // reload under the local client id only
        withContext(ClientId.localId.asContextElement()) {
          super.forceReloadComponentState(componentName, effectiveKeys, reloadReason)
        }
      }

      ReloadReason.LOCAL_HOST_CHANGE -> {
        // reload under this client only
        super.forceReloadComponentState(componentName, effectiveKeys, reloadReason)
      }

      // Order matters here: this client reloads first, then the local client.
      ReloadReason.REMOTE_CHANGE -> {
        // reload under this client, then under the local client id
        super.forceReloadComponentState(componentName, effectiveKeys, reloadReason)
        withContext(ClientId.localId.asContextElement()) {
          super.forceReloadComponentState(componentName, effectiveKeys, reloadReason)
        }
      }
    }
  }

  /**
   * Settings allowed in CWM are accepted from any client.
   */
  override fun shouldAcceptSettingChange(settingInfo: RemoteSettingInfo): Boolean {
    // non-allowListed settings are accepted only from the controller
    return settingInfo.allowedInCwm || appSession.isController
  }

  class ClientListener : RemoteClientSessionListener {
    override fun appSessionInitialized(lifetime: Lifetime, session: ClientAppSession) {
      // Requesting the service creates it for each session, so its model binding starts when the
      // session starts. The result is not used.
      session.service<BackendPerClientSettingsStorageService>()
    }

    override fun projectSessionInitialized(lifetime: Lifetime, session: ClientProjectSession) {
      session.service<BackendPerClientSettingsStorageService>()
    }
  }
}
