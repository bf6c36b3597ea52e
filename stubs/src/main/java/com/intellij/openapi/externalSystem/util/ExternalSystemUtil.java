// Stand-in for the IDE platform: helpers for external system tasks.
package com.intellij.openapi.externalSystem.util;

import com.intellij.openapi.externalSystem.model.task.ExternalSystemTask;
import com.intellij.openapi.externalSystem.service.execution.DefaultExternalSystemExecutionConsoleManager;
import com.intellij.openapi.externalSystem.service.execution.ExternalSystemExecutionConsoleManager;

public final class ExternalSystemUtil {
  private ExternalSystemUtil() { }

  /** The first console manager that applies to the task, else the default one. */
  public static ExternalSystemExecutionConsoleManager getConsoleManagerFor(ExternalSystemTask task) {
    for (ExternalSystemExecutionConsoleManager manager : ExternalSystemExecutionConsoleManager.EP_NAME.getExtensionList()) {
      if (manager.isApplicableFor(task)) return manager;
    }
    return new DefaultExternalSystemExecutionConsoleManager();
  }
}
