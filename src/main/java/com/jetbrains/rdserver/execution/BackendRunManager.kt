/*
 * Extends the platform run manager so that a remote client session reads and writes its own
 * selected run configuration in its run-configurations model instead of the shared backend
 * selection. The session comes from the current client id, and a local or missing session falls
 * back to the base behavior. Reads use the client's value only once its model is cached and the
 * protocol model reports loaded. Writes set the client's value whenever the model exists, and set
 * the shared selection as well only for the controller or when no model is cached.
 */
package com.jetbrains.rdserver.execution

import com.intellij.codeWithMe.ClientId
import com.intellij.configurationStore.StreamProvider
import com.intellij.execution.impl.RunManagerImpl
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.serviceContainer.NonInjectable
import com.jetbrains.codeWithMe.model.CodeWithMeRunConfigurationsModel
import com.jetbrains.rdserver.core.protocolModel
import com.jetbrains.rdserver.execution.configurations.BackendRunConfigurationsHost
import kotlinx.coroutines.CoroutineScope

private val logger = Logger.getInstance(BackendRunManager::class.java)

class BackendRunManager @NonInjectable constructor(
  project: Project,
  coroutineScope: CoroutineScope,
  sharedStreamProvider: StreamProvider? = null
) : RunManagerImpl(project, coroutineScope, sharedStreamProvider) {

  // Because the primary constructor is marked non-injectable, the service container uses this one,
  // which passes no shared stream provider.
  constructor(project: Project, coroutineScope: CoroutineScope) : this(project, coroutineScope, null)

  // Returns null while the host has not built its model yet; a missing host service is an error
  // and throws.
  private fun getModelIfCreated(session: ClientProjectSession): CodeWithMeRunConfigurationsModel? {
    val runConfigurationsHost = session.getService(BackendRunConfigurationsHost::class.java)
                                ?: error("Can't find service for $session")
    return runConfigurationsHost.cachedModel
  }

  override fun getSelectedConfigurationId(): String? {
    val currentSession = ClientSessionsManager.getProjectSession(project, ClientId.current)
    if (currentSession != null && !currentSession.isLocal) {
      val configurationModel = getModelIfCreated(currentSession)
      if (configurationModel == null || currentSession.protocolModel.isLoaded.valueOrNull != true) {
        return super.getSelectedConfigurationId()
      }

      val configuration = configurationModel.clientCurrentConfiguration.value
      return configuration
    }
    return super.getSelectedConfigurationId()
  }

  override fun setSelectedConfigurationId(value: String?) {
    val currentSession = ClientSessionsManager.getProjectSession(project, ClientId.current)
    if (currentSession != null && !currentSession.isLocal) {
      val configurationModel = getModelIfCreated(currentSession)
      configurationModel?.clientCurrentConfiguration?.set(value)
      if (logger.isDebugEnabled) {
        logger.debug("set selectedConfiguration: clientCurrentConfiguration is set to $value")
      }
      // The controller's choice also becomes the shared backend selection, while other remote
      // clients change only their own value.
      if (configurationModel == null || currentSession.isController) {
        super.setSelectedConfigurationId(value)
      }
      return
    }
    if (logger.isDebugEnabled) {
      logger.debug("set selectedConfiguration: session is $currentSession, clientCurrentConfiguration won't be updated ")
    }
    super.setSelectedConfigurationId(value)
  }
}
