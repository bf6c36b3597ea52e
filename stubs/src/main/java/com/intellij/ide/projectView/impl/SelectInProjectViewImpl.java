// Stand-in for the IDE platform: selects elements and files in the project view's panes (a project service the plugin replaces).
package com.intellij.ide.projectView.impl;

import com.intellij.ide.projectView.ProjectView;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.ActionCallback;
import com.intellij.openapi.vfs.VirtualFile;
import kotlinx.coroutines.CoroutineScope;

public class SelectInProjectViewImpl {
  private final Project project;

  /**
   * The coroutine scope is ignored in this stub.
   */
  public SelectInProjectViewImpl(Project project, CoroutineScope coroutineScope) { this.project = project; }

  /** Selects in the current pane. */
  public ActionCallback select(Object element, VirtualFile file, boolean requestFocus) {
    AbstractProjectViewPane pane = ProjectView.getInstance(project).getProjectViewPaneById(ProjectView.getInstance(project).getCurrentViewId());
    return pane == null ? ActionCallback.REJECTED : selectCB(pane, element, file, requestFocus);
  }

  public ActionCallback selectCB(AbstractProjectViewPane pane, Object element, VirtualFile file, boolean requestFocus) {
    return pane.selectWithCallback(element, file, requestFocus);
  }
}
