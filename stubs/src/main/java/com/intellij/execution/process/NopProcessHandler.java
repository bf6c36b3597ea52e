// Stand-in for the IDE platform: a process handler with no process behind it; it ends when destroyed.
package com.intellij.execution.process;

import java.io.OutputStream;

public class NopProcessHandler extends ProcessHandler {
  @Override
  protected void destroyProcessImpl() { notifyProcessTerminated(0); }

  @Override
  public OutputStream getProcessInput() { return null; }
}
