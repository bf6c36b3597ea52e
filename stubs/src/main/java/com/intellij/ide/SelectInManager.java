// Stand-in for the IDE platform: a project's "select in" targets, from the selectInTarget extensions, lightest first.
package com.intellij.ide;

import com.intellij.openapi.extensions.ProjectExtensionPointName;
import com.intellij.openapi.project.Project;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class SelectInManager {
  private static final ProjectExtensionPointName<SelectInTarget> EP_NAME =
    new ProjectExtensionPointName<>("com.intellij.selectInTarget", SelectInTarget.class);

  private final Project project;

  private SelectInManager(Project project) { this.project = project; }

  /**
   * A new manager on each call here, unlike the platform's single per-project service.
   */
  public static SelectInManager getInstance(Project project) { return new SelectInManager(project); }

  /** The targets in the order the "Select In" popup offers them: by weight, lightest first. */
  public List<SelectInTarget> getTargetList() {
    List<SelectInTarget> targets = new ArrayList<>(EP_NAME.getExtensionList(project));
    targets.sort(Comparator.comparingDouble(SelectInTarget::getWeight));
    return targets;
  }
}
