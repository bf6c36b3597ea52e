/*
 * Serves the settings model's collectHelperInfo call: once the model extension exists for a
 * session, a suspend handler takes a helper name and optional project id and returns the settings
 * info RdSettingsSyncHelper collects.
 */
package com.jetbrains.rdserver.settings

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.rd.util.setSuspend
import com.jetbrains.rd.ide.model.SettingsModel
import com.jetbrains.rd.platform.codeWithMe.settings.RdSettingsSyncHelper
import com.jetbrains.rd.platform.toProject
import com.jetbrains.rd.protocol.RootExtListener
import com.jetbrains.rd.util.lifetime.Lifetime

internal class BackendHelperSettingsModelListener : RootExtListener<SettingsModel> {

  override fun extensionCreated(lifetime: Lifetime, session: ClientAppSession, model: SettingsModel) {
    model.collectHelperInfo.setSuspend { lifetime, args ->
      val (helperName, projectId) = args
      // With no project id the default project is used.
      val project = projectId?.let { projectId.toProject() } ?: ProjectManager.getInstance().defaultProject

      RdSettingsSyncHelper.collectSettingsInfo(project, helperName)
    }
  }
}
