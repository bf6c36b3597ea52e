// Stand-in for the IDE platform: extensions that show the console of the external system tasks they apply to.
package com.intellij.openapi.externalSystem.service.execution;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTask;

public interface ExternalSystemExecutionConsoleManager {
  ExtensionPointName<ExternalSystemExecutionConsoleManager> EP_NAME =
    new ExtensionPointName<>("com.intellij.externalExecutionConsoleManager", ExternalSystemExecutionConsoleManager.class);

  boolean isApplicableFor(ExternalSystemTask task);
}
