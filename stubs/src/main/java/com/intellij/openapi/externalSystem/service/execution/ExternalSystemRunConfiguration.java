// Stand-in for the IDE platform: a run configuration that runs tasks of an external build system.
package com.intellij.openapi.externalSystem.service.execution;

import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.openapi.project.Project;

public class ExternalSystemRunConfiguration implements RunConfiguration {
  private final Project project;
  private final ConfigurationFactory factory;
  private final String name;

  /**
   * Unlike the platform's class, this one takes and keeps no external system id and no task
   * settings.
   */
  public ExternalSystemRunConfiguration(Project project, ConfigurationFactory factory, String name) {
    this.project = project;
    this.factory = factory;
    this.name = name;
  }

  @Override
  public Project getProject() { return project; }

  @Override
  public ConfigurationFactory getFactory() { return factory; }

  @Override
  public String getName() { return name; }
}
