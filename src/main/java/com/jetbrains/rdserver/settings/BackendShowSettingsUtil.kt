/*
 * Shows the settings dialog the usual way unless the process runs as a remote development host. On
 * a remote development host, nothing is shown locally: each request is packed into a
 * ShowSettingsRequest and sent to the client over SHOW_SETTINGS_REMOTE_TOPIC.
 */
package com.jetbrains.rdserver.settings

import com.intellij.ide.actions.ShowSettingsUtilImpl
import com.intellij.idea.AppMode
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ConfigurableGroup
import com.intellij.openapi.project.Project
import com.intellij.platform.rpc.topics.sendToClient
import com.intellij.platform.split.settings.SHOW_SETTINGS_REMOTE_TOPIC
import com.intellij.platform.split.settings.ShowSettingsRequest
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
class BackendShowSettingsUtil : ShowSettingsUtilImpl() {
  override fun doShow(project: Project?, groups: List<ConfigurableGroup>, toSelect: Configurable?, filter: String?) {
    if (!AppMode.isRemoteDevHost()) {
      super.doShow(project, groups, toSelect, filter)
      return
    }

    // Example: a call with toSelect set and three groups sends an empty group list, while the same
    // call with toSelect null sends all three groups.
    SHOW_SETTINGS_REMOTE_TOPIC.sendToClient(ShowSettingsRequest(
      project = project,
      selectedConfigurable = toSelect,
      filter = filter,
      // if there is configurable to open, group info is redundant
      groups = if (toSelect == null) groups else emptyList()))
  }

  override suspend fun showSettingsDialog(project: Project, groups: List<ConfigurableGroup?>) {
    if (!AppMode.isRemoteDevHost()) {
      super.showSettingsDialog(project, groups)
      return
    }

    // This entry point never preselects a configurable or a filter, so the groups are forwarded
    // exactly as given, null entries included.
    SHOW_SETTINGS_REMOTE_TOPIC.sendToClient(ShowSettingsRequest(
      project = project,
      selectedConfigurable = null,
      filter = null,
      groups = groups
    ))
  }
}
