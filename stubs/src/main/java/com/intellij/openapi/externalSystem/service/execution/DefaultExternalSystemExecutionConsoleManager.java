// Stand-in for the IDE platform: the console manager of tasks that no other console manager takes.
package com.intellij.openapi.externalSystem.service.execution;

import com.intellij.openapi.externalSystem.model.task.ExternalSystemTask;

public class DefaultExternalSystemExecutionConsoleManager implements ExternalSystemExecutionConsoleManager {
  @Override
  public boolean isApplicableFor(ExternalSystemTask task) { return true; }
}
