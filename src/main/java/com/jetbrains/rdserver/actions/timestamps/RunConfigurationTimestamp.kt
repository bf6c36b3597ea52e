/*
 * Refers to a run configuration by its unique id. When data is read, it looks the configuration up
 * again among the project's RunManager settings.
 */
package com.jetbrains.rdserver.actions.timestamps

import com.intellij.execution.RunManager
import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.execution.ui.RUN_CONFIGURATION_KEY
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.RunConfigurationTimestampModel
import com.jetbrains.rdserver.actions.ActionTimestamp
import com.jetbrains.rdserver.actions.ActionTimestampKey

internal class RunConfigurationTimestamp(val project: Project, uniqueId : String)
  : ActionTimestamp<RunConfigurationTimestampModel>(NAME, RunConfigurationTimestampModel(uniqueId)) {
  companion object {
    val NAME = ActionTimestampKey<RunConfigurationTimestamp, RunConfigurationTimestampModel>(RUN_CONFIGURATION_KEY.name)
  }

  /**
   * Every read scans all settings again. The result is null when no setting has the stored id, for
   * example after that configuration is gone.
   */
  override val data: RunnerAndConfigurationSettings? get() {
    val settings = RunManager.getInstance(project)
    val settingsList = settings.allSettings

    val data = settingsList.firstOrNull { it.uniqueID == model.settingsUniqueId }

    return data
  }
}
