// Stand-in for the IDE platform: the session of one client (local, controller or guest) in the application or a project.
package com.intellij.openapi.client

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.project.Project

enum class ClientType {
  LOCAL, CONTROLLER, GUEST;

  val isLocal: Boolean get() = this == LOCAL
  val isController: Boolean get() = this == CONTROLLER
  val isGuest: Boolean get() = this == GUEST
  val isOwner: Boolean get() = this != GUEST
  val isRemote: Boolean get() = this != LOCAL
}

enum class ClientKind {
  LOCAL, CONTROLLER, GUEST, OWNER, REMOTE, ALL;

  fun matches(type: ClientType): Boolean = when (this) {
    LOCAL -> type.isLocal
    CONTROLLER -> type.isController
    GUEST -> type.isGuest
    OWNER -> type.isOwner
    REMOTE -> type.isRemote
    ALL -> true
  }
}

interface ClientSession : ComponentManager {
  val clientId: ClientId
  val type: ClientType
  val name: String

  val isLocal: Boolean get() = type.isLocal
  val isController: Boolean get() = type.isController
  val isGuest: Boolean get() = type.isGuest
  val isOwner: Boolean get() = type.isOwner
  val isRemote: Boolean get() = type.isRemote
}

interface ClientAppSession : ClientSession {
  val projectSessions: List<ClientProjectSession>

  fun getProjectSession(project: Project): ClientProjectSession?
}

interface ClientProjectSession : ClientSession {
  val project: Project
  val appSession: ClientAppSession
}

/** A container (the application or a project) that holds client sessions with their own services. */
interface ClientAwareComponentManager : ComponentManager
