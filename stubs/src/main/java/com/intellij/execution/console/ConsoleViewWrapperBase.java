// Stand-in for the IDE platform: a console that hands everything to the console it wraps.
package com.intellij.execution.console;

import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.openapi.actionSystem.AnAction;
import javax.swing.JComponent;

public abstract class ConsoleViewWrapperBase implements ConsoleView {
  private final ConsoleView delegate;

  protected ConsoleViewWrapperBase(ConsoleView delegate) { this.delegate = delegate; }

  public ConsoleView getDelegate() { return delegate; }

  @Override
  public JComponent getComponent() { return delegate.getComponent(); }

  @Override
  public void print(String text, ConsoleViewContentType contentType) { delegate.print(text, contentType); }

  @Override
  public AnAction[] createConsoleActions() { return delegate.createConsoleActions(); }

  @Override
  public void dispose() { delegate.dispose(); }
}
