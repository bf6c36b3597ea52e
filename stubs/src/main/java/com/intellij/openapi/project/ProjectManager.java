// Stand-in for the IDE platform: the open projects.
package com.intellij.openapi.project;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.impl.ProjectManagerImpl;
import com.intellij.util.messages.Topic;

public abstract class ProjectManager {
  public static final Topic<ProjectManagerListener> TOPIC = new Topic<>("Project open and close events", ProjectManagerListener.class);

  public static ProjectManager getInstance() { return ApplicationManager.getApplication().getService(ProjectManagerImpl.class); }

  public abstract Project[] getOpenProjects();

  public abstract Project getDefaultProject();
}
