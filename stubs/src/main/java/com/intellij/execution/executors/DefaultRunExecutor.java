// Stand-in for the IDE platform: the plain Run executor.
package com.intellij.execution.executors;

import com.intellij.execution.Executor;

public class DefaultRunExecutor extends Executor {
  public static final String EXECUTOR_ID = "Run";

  @Override
  public String getId() { return EXECUTOR_ID; }
}
