/*
 * Closes a host project when the client sends a closeProject request through the connection model,
 * for as long as the given lifetime lasts. Requests from sessions that are not the controller are
 * dropped. The project is saved and then force-closed inside a write-intent read action.
 */
package com.jetbrains.rdserver.connection

import com.intellij.openapi.application.WriteIntentReadAction
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.project.ex.ProjectManagerEx
import com.jetbrains.codeWithMe.model.CodeWithMeConnectionExtModel
import com.jetbrains.rd.platform.toProject
import com.jetbrains.rd.protocol.RootExtListener
import com.jetbrains.rd.util.lifetime.Lifetime

internal class CloseProjectListener : RootExtListener<CodeWithMeConnectionExtModel> {
  override fun extensionCreated(lifetime: Lifetime, session: ClientAppSession, model: CodeWithMeConnectionExtModel) {
    // The project id arrives from the client and is resolved to the host's project object before
    // closing.
    model.closeProject.advise(lifetime) { projectId ->
      if (!session.isController) {
        return@advise
      }

      val project = projectId.toProject()
      WriteIntentReadAction.run {
        ProjectManagerEx.getInstanceEx().saveAndForceCloseProject(project)
      }
    }
  }
}
