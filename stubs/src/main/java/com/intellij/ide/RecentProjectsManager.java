// Stand-in for the IDE platform: the list of recently opened projects.
package com.intellij.ide;

import com.intellij.openapi.project.Project;
import com.intellij.util.messages.Topic;

public abstract class RecentProjectsManager {
  public static final Topic<LastProjectsListener> LAST_PROJECTS_TOPIC = new Topic<>("Last projects reopened", LastProjectsListener.class);

  public interface LastProjectsListener {
    void lastProjectsReopened(Project activeProject);
  }
}
