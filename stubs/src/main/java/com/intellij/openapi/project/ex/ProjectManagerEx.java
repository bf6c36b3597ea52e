// Stand-in for the IDE platform: opening and closing projects.
package com.intellij.openapi.project.ex;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import java.nio.file.Path;

public abstract class ProjectManagerEx extends ProjectManager {
  public static ProjectManagerEx getInstanceEx() { return (ProjectManagerEx)getInstance(); }

  public abstract Project openProject(Path projectDir);

  public abstract boolean saveAndForceCloseProject(Project project);

  public abstract boolean forceCloseProject(Project project);
}
