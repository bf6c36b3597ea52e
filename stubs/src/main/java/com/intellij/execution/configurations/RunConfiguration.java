// Stand-in for the IDE platform: a run configuration of a project, made by a configuration factory.
package com.intellij.execution.configurations;

import com.intellij.openapi.project.Project;
import javax.swing.Icon;

public interface RunConfiguration extends RunProfile {
  Project getProject();

  ConfigurationFactory getFactory();

  default ConfigurationType getType() { return getFactory().getType(); }

  @Override
  default Icon getIcon() { return getType().getIcon(); }
}
