// Stand-in for the IDE platform: the views of external system run configurations, fed with their build events.
package com.intellij.openapi.externalSystem.service.execution;

import com.intellij.build.AbstractViewManager;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.project.Project;

@Service(Service.Level.PROJECT)
public final class ExternalSystemRunConfigurationViewManager extends AbstractViewManager {
  public ExternalSystemRunConfigurationViewManager(Project project) { super(project); }
}
