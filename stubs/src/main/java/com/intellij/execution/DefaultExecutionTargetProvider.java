// Stand-in for the IDE platform: offers the local machine as the target of every configuration.
package com.intellij.execution;

import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.openapi.project.Project;
import java.util.List;

public class DefaultExecutionTargetProvider extends ExecutionTargetProvider {
  @Override
  public List<ExecutionTarget> getTargets(Project project, RunConfiguration configuration) {
    return List.of(DefaultExecutionTarget.INSTANCE);
  }
}
