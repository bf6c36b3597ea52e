// Stand-in for the IDE platform: a console that text is printed to.
package com.intellij.execution.ui;

import com.intellij.openapi.actionSystem.AnAction;

public interface ConsoleView extends ExecutionConsole {
  void print(String text, ConsoleViewContentType contentType);

  AnAction[] createConsoleActions();
}
