// Stand-in for the IDE platform: client sessions as service containers for the per-client services of plugin.xml.
package com.intellij.openapi.client

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.impl.ApplicationImpl
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.serviceContainer.ComponentManagerImpl
import com.intellij.serviceContainer.PluginXml
import com.intellij.util.messages.MessageBus
import kotlinx.coroutines.CoroutineScope

abstract class ClientSessionImpl(
  final override val clientId: ClientId,
  final override val type: ClientType,
  private val sharedServices: ComponentManagerImpl,
) : ComponentManagerImpl(sharedServices), ClientSession {
  override val serviceLevel: String get() = sharedServices.serviceLevel

  private var registered = false

  override val name: String get() = clientId.value

  /** Makes the per-client services that plugin.xml registers for this kind of session available. */
  fun registerComponents() {
    // This stub only sets the flag that holdsClientServices checks; the platform registers the
    // per-client services of the plugin descriptors here.
    registered = true
  }

  private fun clientServices(): List<PluginXml.ServiceDescriptor> =
    PluginXml.getInstance().services.filter { it.level == serviceLevel && it.client != null && holdsClientServices(it.client) }

  override fun holdsClientServices(client: String): Boolean = registered && client.split(',').any {
    val kind = it.trim().uppercase()
    kind == "ALL" || (kind == "FRONTEND" && type.isRemote) || ClientKind.entries.any { k -> k.name == kind && k.matches(type) }
  }

  override fun sharedServicesHolder(): ComponentManagerImpl = sharedServices

  override val servicesClientId: ClientId get() = clientId

  override fun getMessageBus(): MessageBus = sharedServices.messageBus

  /**
   * The scope is not used in this stub; the platform preloads the services in coroutines of that
   * scope.
   */
  fun preloadServices(scope: CoroutineScope) {
    preloadServices(clientServices())
  }

  open fun debugString(): String = "${javaClass.simpleName}(clientId=$clientId, type=$type)"

  override fun toString(): String = debugString()
}

open class ClientAppSessionImpl(
  clientId: ClientId,
  clientType: ClientType,
  application: ApplicationImpl,
) : ClientSessionImpl(clientId, clientType, application), ClientAppSession {
  override val projectSessions: List<ClientProjectSession>
    get() = ClientSessionsManager.getProjectSessionsOf(clientId)

  override fun getProjectSession(project: Project): ClientProjectSession? = ClientSessionsManager.getProjectSession(project, clientId)
}

open class ClientProjectSessionImpl(
  clientId: ClientId,
  clientType: ClientType,
  componentManager: ClientAwareComponentManager,
  final override val project: Project,
) : ClientSessionImpl(clientId, clientType, componentManager as ComponentManagerImpl), ClientProjectSession {
  constructor(clientId: ClientId, clientType: ClientType, project: ProjectImpl) : this(clientId, clientType, project, project)

  override val appSession: ClientAppSession
    get() = ClientSessionsManager.getAppSession(clientId) ?: error("No app session for $clientId")

  override fun injectables(): Array<Any> = super.injectables() + project
}
