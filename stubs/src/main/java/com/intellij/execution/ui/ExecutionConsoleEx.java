// Stand-in for the IDE platform: a console that lays out its own parts in a run tab.
package com.intellij.execution.ui;

public interface ExecutionConsoleEx extends ExecutionConsole {
  void buildUi(RunnerLayoutUi layout);
}
