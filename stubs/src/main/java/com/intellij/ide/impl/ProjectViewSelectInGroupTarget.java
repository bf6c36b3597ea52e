// Stand-in for the IDE platform: the "select in project view" target: it selects in the project view's current pane.
package com.intellij.ide.impl;

import com.intellij.ide.SelectInContext;
import com.intellij.ide.SelectInTarget;
import com.intellij.ide.projectView.ProjectView;
import com.intellij.ide.projectView.impl.ProjectViewImpl;
import com.intellij.openapi.wm.ToolWindowId;

public class ProjectViewSelectInGroupTarget implements SelectInTarget {
  private SelectInTarget currentTarget(SelectInContext context) {
    ProjectView view = ProjectView.getInstance(context.getProject());
    return view instanceof ProjectViewImpl impl && view.getCurrentViewId() != null ? impl.getSelectInTarget(view.getCurrentViewId()) : null;
  }

  @Override
  public boolean canSelect(SelectInContext context) {
    SelectInTarget target = currentTarget(context);
    return target != null && target.canSelect(context);
  }

  @Override
  public void selectIn(SelectInContext context, boolean requestFocus) {
    SelectInTarget target = currentTarget(context);
    if (target != null) target.selectIn(context, requestFocus);
  }

  @Override
  public String getToolWindowId() { return ToolWindowId.PROJECT_VIEW; }

  @Override
  public float getWeight() { return 10; }
}
