// Stand-in for the IDE platform: hears a process handler start, print and terminate.
package com.intellij.execution.process;

import com.intellij.openapi.util.Key;

public interface ProcessListener {
  default void startNotified(ProcessEvent event) { }

  default void processTerminated(ProcessEvent event) { }

  default void onTextAvailable(ProcessEvent event, Key<?> outputType) { }
}
