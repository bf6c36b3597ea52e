// Stand-in for the IDE platform: builds the environment of a run.
package com.intellij.execution.runners;

import com.intellij.execution.DefaultExecutionTarget;
import com.intellij.execution.ExecutionTarget;
import com.intellij.execution.ExecutionTargetManager;
import com.intellij.execution.Executor;
import com.intellij.execution.RunnerAndConfigurationSettings;

public final class ExecutionEnvironmentBuilder {
  private final Executor executor;
  private final RunnerAndConfigurationSettings settings;
  private ExecutionTarget target = DefaultExecutionTarget.INSTANCE;

  private ExecutionEnvironmentBuilder(Executor executor, RunnerAndConfigurationSettings settings) {
    this.executor = executor;
    this.settings = settings;
  }

  /** Null when there are no settings to run. */
  public static ExecutionEnvironmentBuilder createOrNull(Executor executor, RunnerAndConfigurationSettings settings) {
    // Only null settings give null here; the platform also returns null when no runner fits.
    return settings == null ? null : new ExecutionEnvironmentBuilder(executor, settings);
  }

  /** Runs on the project's active execution target. */
  public ExecutionEnvironmentBuilder activeTarget() {
    target = ExecutionTargetManager.getInstance(settings.getConfiguration().getProject()).getActiveTarget();
    return this;
  }

  public ExecutionEnvironment build() { return new ExecutionEnvironment(executor, settings, target); }
}
