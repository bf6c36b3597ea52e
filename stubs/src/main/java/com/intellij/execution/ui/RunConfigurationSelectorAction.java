// Stand-in for the IDE platform: the run toolbar's configuration selector, whose popup lists the run configurations to select.
package com.intellij.execution.ui;

import com.intellij.execution.RunManager;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.project.Project;

public class RunConfigurationSelectorAction extends TogglePopupAction {
  /** One action per run configuration of the project; performing it selects that configuration. */
  @Override
  public ActionGroup getActionGroup(AnActionEvent e) {
    Project project = e.getProject();
    if (project == null) return null;
    RunManager runManager = RunManager.getInstance(project);
    DefaultActionGroup group = new DefaultActionGroup();
    for (RunnerAndConfigurationSettings settings : runManager.getAllSettings()) {
      group.add(new AnAction(settings.getName()) {
        @Override
        public void actionPerformed(AnActionEvent event) { runManager.setSelectedConfiguration(settings); }
      });
    }
    return group;
  }

  /** Opening the popup only shows the group; without a UI there is nothing to show. */
  @Override
  public void actionPerformed(AnActionEvent e) { }
}
