// Stand-in for the IDE platform: a console that tells listeners about the text added to it.
package com.intellij.execution.ui;

import com.intellij.openapi.Disposable;

public interface ObservableConsoleView {
  void addChangeListener(ChangeListener listener, Disposable parent);

  interface ChangeListener {
    void textAdded(String text, ConsoleViewContentType type);
  }
}
