// Stand-in for the IDE platform: the registry of client sessions of the application and of each project.
package com.intellij.openapi.client

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.impl.ApplicationImpl
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer

@Service(Service.Level.APP, Service.Level.PROJECT)
class ClientSessionsManager(private val componentManager: ComponentManager) {
  private val sessions = LinkedHashMap<ClientId, ClientSession>()

  /** The local session is created with the first request, as the container's own. */
  private fun localSession(): ClientSession = synchronized(sessions) {
    sessions.getOrPut(ClientId.localId) {
      when (componentManager) {
        is Project -> ClientProjectSessionImpl(ClientId.localId, ClientType.LOCAL, componentManager as ClientAwareComponentManager, componentManager)
        else -> ClientAppSessionImpl(ClientId.localId, ClientType.LOCAL, componentManager as ApplicationImpl)
      }.also { it.registerComponents() }
    }
  }

  fun registerSession(disposable: Disposable, session: ClientSession) {
    val clientId = session.clientId
    synchronized(sessions) {
      if (sessions.putIfAbsent(clientId, session) != null) {
        logger<ClientSessionsManager>().error("Session with $clientId is already registered")
        return
      }
    }
    // The session is found while it is disposed, and is gone once it is.
    Disposer.register(disposable, Disposable {
      Disposer.dispose(session)
      synchronized(sessions) { sessions.remove(clientId, session) }
    })
  }

  fun getSession(clientId: ClientId): ClientSession? =
    if (clientId == ClientId.localId) localSession() else synchronized(sessions) { sessions[clientId] }

  fun getSessions(kind: ClientKind): List<ClientSession> {
    localSession()
    return synchronized(sessions) { sessions.values.filter { kind.matches(it.type) } }
  }

  companion object {
    @JvmStatic
    fun getAppSession(clientId: ClientId = ClientId.current): ClientAppSession? =
      service<ClientSessionsManager>().getSession(clientId) as? ClientAppSession

    @JvmStatic
    fun getAppSessions(kind: ClientKind): List<ClientAppSession> =
      service<ClientSessionsManager>().getSessions(kind).filterIsInstance<ClientAppSession>()

    @JvmStatic
    fun getProjectSession(project: Project, clientId: ClientId = ClientId.current): ClientProjectSession? =
      project.service<ClientSessionsManager>().getSession(clientId) as? ClientProjectSession

    @JvmStatic
    fun getProjectSessions(project: Project, kind: ClientKind): List<ClientProjectSession> =
      project.service<ClientSessionsManager>().getSessions(kind).filterIsInstance<ClientProjectSession>()

    internal fun getProjectSessionsOf(clientId: ClientId): List<ClientProjectSession> =
      (ApplicationManager.getApplication() as ApplicationImpl).openProjects().mapNotNull { getProjectSession(it, clientId) }
  }
}

object ClientSessionsUtil {
  @JvmStatic
  fun getCurrentSession(application: Application): ClientAppSession =
    getCurrentSessionOrNull(application) ?: error("No session for ${ClientId.current}")

  @JvmStatic
  fun getCurrentSession(project: Project): ClientProjectSession =
    getCurrentSessionOrNull(project) ?: error("No session for ${ClientId.current} in $project")

  @JvmStatic
  fun getCurrentSessionOrNull(application: Application): ClientAppSession? = ClientSessionsManager.getAppSession(ClientId.current)

  @JvmStatic
  fun getCurrentSessionOrNull(project: Project): ClientProjectSession? = ClientSessionsManager.getProjectSession(project, ClientId.current)

  @JvmStatic
  fun sessions(application: Application, kind: ClientKind): List<ClientAppSession> = ClientSessionsManager.getAppSessions(kind)

  @JvmStatic
  fun sessions(project: Project, kind: ClientKind): List<ClientProjectSession> = ClientSessionsManager.getProjectSessions(project, kind)

  /** Runs the action for each session of the kind under that session's client id. */
  @JvmStatic
  fun forEachSession(application: Application, kind: ClientKind, action: (ClientAppSession) -> Unit) {
    for (session in sessions(application, kind)) {
      ClientId.withExplicitClientId(session.clientId) { action(session) }
    }
  }

  suspend fun forEachSessionSuspending(application: Application, kind: ClientKind, action: suspend (ClientAppSession) -> Unit) {
    for (session in sessions(application, kind)) {
      kotlinx.coroutines.withContext(com.intellij.codeWithMe.ClientIdContextElement(session.clientId)) { action(session) }
    }
  }
}

val Application.currentSession: ClientAppSession get() = ClientSessionsUtil.getCurrentSession(this)

val Project.currentSession: ClientProjectSession get() = ClientSessionsUtil.getCurrentSession(this)

fun Application.sessions(kind: ClientKind): List<ClientAppSession> = ClientSessionsUtil.sessions(this, kind)

fun Project.sessions(kind: ClientKind): List<ClientProjectSession> = ClientSessionsUtil.sessions(this, kind)

fun Application.session(clientId: ClientId): ClientAppSession? = ClientSessionsManager.getAppSession(clientId)

fun Project.session(clientId: ClientId): ClientProjectSession? = ClientSessionsManager.getProjectSession(this, clientId)
