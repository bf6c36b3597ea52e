// Stand-in for the IDE platform: helpers on the run manager's settings.
package com.intellij.execution.impl

import com.intellij.execution.RunnerAndConfigurationSettings

/** Same configuration type, same factory and same name. */
fun RunnerAndConfigurationSettingsImpl.isOfSameType(other: RunnerAndConfigurationSettings): Boolean =
  type.id == other.type.id && factory.id == other.factory.id && name == other.name
