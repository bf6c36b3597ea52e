// Stand-in for the IDE platform: the light edit mode (single files without a project); it has no projects here.
package com.intellij.ide.lightEdit;

import com.intellij.openapi.project.Project;

public final class LightEdit {
  private LightEdit() { }

  /** Whether the project is the light edit mode's own project; no such project is opened here. */
  public static boolean owns(Project project) { return false; }
}
