// Stand-in for the IDE platform: the recent projects, recorded as projects open (paths kept with forward slashes).
package com.intellij.ide;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.project.ProjectManagerListener;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

@Service
public class RecentProjectsManagerBase extends RecentProjectsManager {
  /**
   * The list lives only in memory, so it holds just the projects opened during this run, unlike
   * the platform, which saves its recent projects across restarts.
   */
  private final List<String> recentPaths = new ArrayList<>();

  public RecentProjectsManagerBase() {
    for (Project project : ProjectManager.getInstance().getOpenProjects()) projectOpened(project);
    ApplicationManager.getApplication().getMessageBus().connect().subscribe(ProjectManager.TOPIC, new ProjectManagerListener() {
      @Override
      public void projectOpened(Project project) { RecentProjectsManagerBase.this.projectOpened(project); }
    });
  }

  public static RecentProjectsManagerBase getInstanceEx() {
    return ApplicationManager.getApplication().getService(RecentProjectsManagerBase.class);
  }

  private synchronized void projectOpened(Project project) {
    Path path = getProjectPath(project);
    if (path == null) return;
    String key = path.toString().replace('\\', '/');
    recentPaths.remove(key);
    recentPaths.add(key);
  }

  public Path getProjectPath(Project project) {
    String basePath = project.getBasePath();
    return basePath == null ? null : Path.of(basePath);
  }

  public synchronized String getLastOpenedProject() {
    return recentPaths.isEmpty() ? null : recentPaths.get(recentPaths.size() - 1);
  }
}
