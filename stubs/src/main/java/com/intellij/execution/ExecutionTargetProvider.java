// Stand-in for the IDE platform: contributes the execution targets of a run configuration.
package com.intellij.execution;

import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import java.util.List;

public abstract class ExecutionTargetProvider {
  public static final ExtensionPointName<ExecutionTargetProvider> EXTENSION_NAME =
    new ExtensionPointName<>("com.intellij.executionTargetProvider", ExecutionTargetProvider.class);

  public abstract List<ExecutionTarget> getTargets(Project project, RunConfiguration configuration);
}
