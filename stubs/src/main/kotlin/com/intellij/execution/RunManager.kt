// Stand-in for the IDE platform: the run configurations of a project and the selected one.
package com.intellij.execution

import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.impl.RunManagerImpl
import com.intellij.openapi.project.Project

abstract class RunManager {
  abstract val allSettings: List<RunnerAndConfigurationSettings>

  abstract val allConfigurationsList: List<RunConfiguration>

  abstract var selectedConfiguration: RunnerAndConfigurationSettings?

  abstract fun findSettings(configuration: RunConfiguration): RunnerAndConfigurationSettings?

  abstract fun addConfiguration(settings: RunnerAndConfigurationSettings)

  abstract fun removeConfiguration(settings: RunnerAndConfigurationSettings?)

  companion object {
    /** The project's override of the run manager when the plugin registers one, else the platform's own. */
    @JvmStatic
    fun getInstance(project: Project): RunManager =
      project.getService(RunManager::class.java) ?: project.getService(RunManagerImpl::class.java)
  }
}
