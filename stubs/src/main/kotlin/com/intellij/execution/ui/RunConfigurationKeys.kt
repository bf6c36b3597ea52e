// Stand-in for the IDE platform: the data key of the run configuration an action applies to.
package com.intellij.execution.ui

import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.openapi.actionSystem.DataKey

@JvmField
val RUN_CONFIGURATION_KEY: DataKey<RunnerAndConfigurationSettings> = DataKey.create("RunConfiguration")
