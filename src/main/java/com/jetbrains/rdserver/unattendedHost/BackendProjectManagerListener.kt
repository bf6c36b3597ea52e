/*
 * When a project is closing and about to be saved, fires closingProjectBeforeSave on the
 * controller's protocol model. This happens only if the project has a controller session and the
 * registry key editor.rd.reopen.editors.on.frontend is on.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManagerListener
import com.intellij.openapi.util.registry.Registry
import com.intellij.util.ui.UIUtil
import com.jetbrains.rdserver.core.getProtocolModel

internal class BackendProjectManagerListener : ProjectManagerListener {

  @Suppress("EXTENSION_SHADOWED_BY_MEMBER")
  override fun projectClosingBeforeSave(project: Project) {
    val controllerSession = project.controllerSessionOrNull ?: return
    if (!Registry.`is`("editor.rd.reopen.editors.on.frontend")) return
    // Fires on the UI thread, with the controller's ClientId set as current.
    UIUtil.invokeLaterIfNeeded {
      ClientId.withExplicitClientId(controllerSession.clientId) {
        controllerSession.getProtocolModel().closingProjectBeforeSave.fire(Unit)
      }
    }
  }
}
