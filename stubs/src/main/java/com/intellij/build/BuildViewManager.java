// Stand-in for the IDE platform: the views of builds.
package com.intellij.build;

import com.intellij.openapi.components.Service;
import com.intellij.openapi.project.Project;

@Service(Service.Level.PROJECT)
public final class BuildViewManager extends AbstractViewManager {
  public BuildViewManager(Project project) { super(project); }
}
