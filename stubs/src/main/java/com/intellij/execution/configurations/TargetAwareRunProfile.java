// Stand-in for the IDE platform: a run profile that can tell which execution targets it runs on.
package com.intellij.execution.configurations;

import com.intellij.execution.ExecutionTarget;

public interface TargetAwareRunProfile extends RunProfile {
  boolean canRunOn(ExecutionTarget target);
}
