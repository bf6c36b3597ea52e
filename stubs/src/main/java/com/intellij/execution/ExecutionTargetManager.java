// Stand-in for the IDE platform: the execution targets of a project and the active one.
package com.intellij.execution;

import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.project.Project;
import com.intellij.util.messages.Topic;
import java.util.ArrayList;
import java.util.List;

@Service(Service.Level.PROJECT)
public final class ExecutionTargetManager {
  public static final Topic<ExecutionTargetListener> TOPIC = new Topic<>("ExecutionTarget topic", ExecutionTargetListener.class);

  private final Project project;
  private volatile ExecutionTarget activeTarget = DefaultExecutionTarget.INSTANCE;

  public ExecutionTargetManager(Project project) { this.project = project; }

  public static ExecutionTargetManager getInstance(Project project) { return project.getService(ExecutionTargetManager.class); }

  public ExecutionTarget getActiveTarget() { return activeTarget; }

  public void setActiveTarget(ExecutionTarget target) {
    if (target.equals(activeTarget)) return;
    activeTarget = target;
    project.getMessageBus().syncPublisher(TOPIC).activeTargetChanged(target);
  }

  /** The targets the providers offer for the configuration; the local machine when none is registered. */
  public List<ExecutionTarget> getTargetsFor(RunConfiguration configuration) {
    List<ExecutionTarget> result = new ArrayList<>();
    // Every offered target is kept without asking the configuration whether it can run there,
    // whereas the platform manager drops targets that TargetAwareRunProfile.canRunOn rejects.
    for (ExecutionTargetProvider provider : ExecutionTargetProvider.EXTENSION_NAME.getExtensionList()) {
      for (ExecutionTarget target : provider.getTargets(project, configuration)) {
        if (!result.contains(target)) result.add(target);
      }
    }
    if (result.isEmpty()) result.add(DefaultExecutionTarget.INSTANCE);
    return result;
  }
}
