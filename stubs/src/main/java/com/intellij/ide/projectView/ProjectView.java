// Stand-in for the IDE platform: the project view of a project: its panes, one of them current.
package com.intellij.ide.projectView;

import com.intellij.ide.projectView.impl.AbstractProjectViewPane;
import com.intellij.ide.projectView.impl.ProjectViewImpl;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import java.util.Collection;

public abstract class ProjectView {
  public static ProjectView getInstance(Project project) {
    ProjectView overridden = project.getService(ProjectView.class);
    return overridden != null ? overridden : project.getService(ProjectViewImpl.class);
  }

  public abstract AbstractProjectViewPane getProjectViewPaneById(String id);

  public abstract Collection<String> getPaneIds();

  public abstract String getCurrentViewId();

  public abstract void changeView(String viewId);

  /** Selects the element (or the file) in the current pane. */
  public abstract void select(Object element, VirtualFile file, boolean requestFocus);
}
