// Stand-in for the IDE platform: the run manager's record of one run configuration.
package com.intellij.execution.impl;

import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.ConfigurationType;
import com.intellij.execution.configurations.RunConfiguration;

public class RunnerAndConfigurationSettingsImpl implements RunnerAndConfigurationSettings {
  private final RunConfiguration configuration;
  private String folderName;
  private boolean activateToolWindowBeforeRun = true;
  private boolean focusToolWindowBeforeRun;

  /**
   * The manager argument is ignored in this stub; the platform's class keeps it.
   */
  public RunnerAndConfigurationSettingsImpl(RunManagerImpl manager, RunConfiguration configuration) {
    this.configuration = configuration;
  }

  /** The type id and the name: two settings of one type with one name are the same entry. */
  @Override
  public String getUniqueID() { return getType().getId() + "." + getName(); }

  @Override
  public String getName() { return configuration.getName(); }

  @Override
  public ConfigurationType getType() { return configuration.getType(); }

  @Override
  public ConfigurationFactory getFactory() { return configuration.getFactory(); }

  @Override
  public RunConfiguration getConfiguration() { return configuration; }

  @Override
  public String getFolderName() { return folderName; }

  public void setFolderName(String folderName) { this.folderName = folderName; }

  @Override
  public boolean isActivateToolWindowBeforeRun() { return activateToolWindowBeforeRun; }

  public void setActivateToolWindowBeforeRun(boolean value) { activateToolWindowBeforeRun = value; }

  @Override
  public boolean isFocusToolWindowBeforeRun() { return focusToolWindowBeforeRun; }

  public void setFocusToolWindowBeforeRun(boolean value) { focusToolWindowBeforeRun = value; }

  @Override
  public String toString() { return getUniqueID(); }
}
