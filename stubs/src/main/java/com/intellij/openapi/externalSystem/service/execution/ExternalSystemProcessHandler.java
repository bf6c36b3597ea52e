// Stand-in for the IDE platform: the process handle of an external system task; destroying it cancels the task.
package com.intellij.openapi.externalSystem.service.execution;

import com.intellij.execution.process.ProcessHandler;
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTask;
import java.io.OutputStream;

public class ExternalSystemProcessHandler extends ProcessHandler {
  private final ExternalSystemTask task;

  public ExternalSystemProcessHandler(ExternalSystemTask task) { this.task = task; }

  public ExternalSystemTask getTask() { return task; }

  @Override
  protected void destroyProcessImpl() {
    task.cancel();
    notifyProcessTerminated(1);
  }

  @Override
  public OutputStream getProcessInput() { return null; }
}
