// Stand-in for the IDE platform: the handle of a running process; tells its listeners about start, text and termination.
package com.intellij.execution.process;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.UserDataHolderBase;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class ProcessHandler extends UserDataHolderBase {
  private final List<ProcessListener> listeners = new CopyOnWriteArrayList<>();
  private volatile boolean started;
  private volatile boolean terminated;
  private volatile Integer exitCode;

  public void addProcessListener(ProcessListener listener) { listeners.add(listener); }

  public void addProcessListener(ProcessListener listener, Disposable parentDisposable) {
    listeners.add(listener);
    Disposer.register(parentDisposable, () -> listeners.remove(listener));
  }

  public void startNotify() {
    if (started) return;
    started = true;
    ProcessEvent event = new ProcessEvent(this);
    for (ProcessListener listener : listeners) listener.startNotified(event);
  }

  public boolean isStartNotified() { return started; }

  public void notifyTextAvailable(String text, Key<?> outputType) {
    ProcessEvent event = new ProcessEvent(this, text);
    for (ProcessListener listener : listeners) listener.onTextAvailable(event, outputType);
  }

  protected void notifyProcessTerminated(int exitCode) {
    synchronized (this) {
      if (terminated) return;
      this.exitCode = exitCode;
      terminated = true;
    }
    ProcessEvent event = new ProcessEvent(this, exitCode);
    for (ProcessListener listener : listeners) listener.processTerminated(event);
  }

  public boolean isProcessTerminated() { return terminated; }

  /** Null until the process has terminated. */
  public Integer getExitCode() { return exitCode; }

  /**
   * No will-terminate event is sent here; the platform's handler tells each listener that the
   * process will terminate before destroying it.
   */
  public void destroyProcess() {
    if (!terminated) destroyProcessImpl();
  }

  protected abstract void destroyProcessImpl();

  /** Where input for the process is written; null when it takes none. */
  public abstract OutputStream getProcessInput();
}
