/*
 * Routes backend settings writes to a storage chosen by the calling client. Code running under the
 * local client id uses the broadcast storage service from the component manager. A remote client's
 * calls go to the per-client storage held by that client's session. Project controllers are new
 * instances of this same class, so the same routing applies per project.
 */
package com.jetbrains.rdserver.settings

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.platform.settings.DelegatedSettingsController
import com.intellij.platform.settings.SetResult
import com.intellij.platform.settings.SettingDescriptor
import com.jetbrains.rd.platform.codeWithMe.settings.RdSettingsController
import com.jetbrains.rd.platform.codeWithMe.settings.RdSettingsStorageService

private val logger = logger<BackendSettingsController>()

internal class BackendSettingsController(project: Project? = null) : RdSettingsController(project) {
  override fun createProjectController(project: Project): DelegatedSettingsController {
    return BackendSettingsController(project)
  }

  // Returns null only in the remote branch, when the sessions manager has no session for the
  // current client id or that session yields no per-client service.
  override fun getStorageService(): RdSettingsStorageService? {
    return if (ClientId.isCurrentlyUnderLocalId) {
      componentManager.service<BackendBroadcastSettingsStorageService>()
    }
    else {
      componentManager.service<ClientSessionsManager>()
        .getSession(ClientId.current)?.service<BackendPerClientSettingsStorageService>()
    }
  }

  override fun <T : Any?> setItem(key: SettingDescriptor<T?>, value: T?): SetResult {
    // Writes under the local id take the inherited path unchanged and never reach the per-client
    // lookup below.
    if (ClientId.isCurrentlyUnderLocalId) return super.setItem(key, value)

    // a remote client without a live session gets no storage; report it and refuse the write
    val storage = getStorageService() ?: run {
      logger.error("Failed to get storage for clientId=${ClientId.currentOrNull}")
      return SetResult.forbid()
    }

    // Once a storage is found, the write is reported as done without inspecting anything
    // storage.setItem returns.
    storage.setItem(key, value)
    return SetResult.done()
  }
}
