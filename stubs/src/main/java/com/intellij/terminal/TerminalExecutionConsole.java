// Stand-in for the IDE platform: a console shown in a terminal widget; shows a process's output and sends typed input to it.
package com.intellij.terminal;

import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessListener;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.execution.ui.ObservableConsoleView;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Key;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public class TerminalExecutionConsole implements ConsoleView, ObservableConsoleView {
  private final JBTerminalWidget widget;
  private final List<ChangeListener> changeListeners = new CopyOnWriteArrayList<>();
  private final List<Object[]> pending = new ArrayList<>();

  /** processHandler may be null: then only printed text is shown. */
  public TerminalExecutionConsole(Project project, ProcessHandler processHandler) {
    widget = new JBTerminalWidget(project, "Console", this);
    if (processHandler == null) return;
    widget.setTtyConnector(bytes -> {
      OutputStream input = processHandler.getProcessInput();
      if (input != null) {
        input.write(bytes);
        input.flush();
      }
    });
    processHandler.addProcessListener(new ProcessListener() {
      @Override
      public void onTextAvailable(ProcessEvent event, Key<?> outputType) {
        print(event.getText(), ConsoleViewContentType.getConsoleViewType(outputType));
      }
    });
  }

  /** The text reaches the terminal and the listeners on the next flush, which is queued on the EDT. */
  @Override
  public void print(String text, ConsoleViewContentType contentType) {
    synchronized (pending) {
      pending.add(new Object[]{text, contentType});
    }
    SwingUtilities.invokeLater(this::flushImmediately);
  }

  /** Writes the text printed so far into the terminal and tells the listeners. */
  public synchronized void flushImmediately() {
    List<Object[]> chunks;
    synchronized (pending) {
      chunks = new ArrayList<>(pending);
      pending.clear();
    }
    for (Object[] chunk : chunks) {
      widget.getTerminal().writeCharacters((String)chunk[0]);
      for (ChangeListener listener : changeListeners) listener.textAdded((String)chunk[0], (ConsoleViewContentType)chunk[1]);
    }
  }

  @Override
  public void addChangeListener(ChangeListener listener, Disposable parent) {
    changeListeners.add(listener);
    Disposer.register(parent, () -> changeListeners.remove(listener));
  }

  @Override
  public JComponent getComponent() { return widget; }

  @Override
  public AnAction[] createConsoleActions() { return new AnAction[0]; }

  /** The widget holds nothing to release. */
  @Override
  public void dispose() { }
}
