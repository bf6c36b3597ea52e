// Stand-in for the IDE platform: what a run tab shows: its console, its process and its layout.
package com.intellij.execution.ui;

import com.intellij.execution.process.ProcessHandler;
import com.intellij.openapi.util.Key;

public class RunContentDescriptor {
  public static final Key<RunContentDescriptor> DESCRIPTOR_KEY = Key.create("Descriptor");

  private final ExecutionConsole executionConsole;
  private final ProcessHandler processHandler;
  private RunnerLayoutUi runnerLayoutUi;

  public RunContentDescriptor(ExecutionConsole executionConsole, ProcessHandler processHandler) {
    this.executionConsole = executionConsole;
    this.processHandler = processHandler;
  }

  public ExecutionConsole getExecutionConsole() { return executionConsole; }

  public ProcessHandler getProcessHandler() { return processHandler; }

  /** Null until a layout is set. */
  public RunnerLayoutUi getRunnerLayoutUi() { return runnerLayoutUi; }

  public void setRunnerLayoutUi(RunnerLayoutUi runnerLayoutUi) { this.runnerLayoutUi = runnerLayoutUi; }
}
