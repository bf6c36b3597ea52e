// Stand-in for the IDE platform: one start of a run configuration: executor, settings and target.
package com.intellij.execution.runners;

import com.intellij.execution.ExecutionTarget;
import com.intellij.execution.Executor;
import com.intellij.execution.RunnerAndConfigurationSettings;
import java.util.concurrent.atomic.AtomicLong;

public class ExecutionEnvironment {
  private static final AtomicLong ids = new AtomicLong();

  private final Executor executor;
  private final RunnerAndConfigurationSettings settings;
  private final ExecutionTarget target;
  private final long executionId = ids.incrementAndGet();

  public ExecutionEnvironment(Executor executor, RunnerAndConfigurationSettings settings, ExecutionTarget target) {
    this.executor = executor;
    this.settings = settings;
    this.target = target;
  }

  public Executor getExecutor() { return executor; }

  public RunnerAndConfigurationSettings getRunnerAndConfigurationSettings() { return settings; }

  public ExecutionTarget getExecutionTarget() { return target; }

  /** Unique for every environment made in this process. */
  public long getExecutionId() { return executionId; }
}
