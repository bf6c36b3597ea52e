// Stand-in for the IDE platform: a run configuration as the run manager keeps it.
package com.intellij.execution;

import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.ConfigurationType;
import com.intellij.execution.configurations.RunConfiguration;

public interface RunnerAndConfigurationSettings {
  String getUniqueID();

  String getName();

  ConfigurationType getType();

  ConfigurationFactory getFactory();

  RunConfiguration getConfiguration();

  String getFolderName();

  boolean isActivateToolWindowBeforeRun();

  boolean isFocusToolWindowBeforeRun();
}
