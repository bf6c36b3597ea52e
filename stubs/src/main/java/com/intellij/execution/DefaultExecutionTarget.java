// Stand-in for the IDE platform: the local machine as an execution target.
package com.intellij.execution;

public final class DefaultExecutionTarget extends ExecutionTarget {
  public static final ExecutionTarget INSTANCE = new DefaultExecutionTarget();

  private DefaultExecutionTarget() { }

  @Override
  public String getId() { return "default_target"; }

  @Override
  public String getDisplayName() { return "Default"; }
}
