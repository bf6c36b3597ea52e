// Stand-in for the IDE platform: the prompt of a language console's input line.
package com.intellij.execution.console;

import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConsolePromptDecorator {
  private final List<Runnable> changeListeners = new CopyOnWriteArrayList<>();
  private volatile String mainPrompt = "> ";

  public String getMainPrompt() { return mainPrompt; }

  public void setMainPrompt(String mainPrompt) {
    this.mainPrompt = mainPrompt;
    for (Runnable listener : changeListeners) listener.run();
  }

  /** The prompt of continuation lines. */
  public String getIndentPrompt() { return ""; }

  public ConsoleViewContentType getPromptAttributes() { return ConsoleViewContentType.USER_INPUT; }

  public void addChangeListener(Runnable listener, Disposable parent) {
    changeListeners.add(listener);
    Disposer.register(parent, () -> changeListeners.remove(listener));
  }
}
