/*
 * Defines a pluggable per-project file visibility check, registered through the EP extension
 * point. The session overload runs the project check under that session's client id.
 */
package com.jetbrains.rdserver.permissions.impl

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

interface PermissionVisibility {
  fun isVisible(project: Project, virtualFile: VirtualFile): Boolean

  fun isVisible(session: ClientProjectSession, virtualFile: VirtualFile): Boolean {
    // Implementations that read per-client state then see the session's client, not whichever
    // client is current.
    return ClientId.withClientId(session.clientId) { isVisible(session.project, virtualFile) }
  }

  companion object {
    val EP = ExtensionPointName<PermissionVisibility>("com.intellij.rdserver.permissionVisibility")
  }
}
