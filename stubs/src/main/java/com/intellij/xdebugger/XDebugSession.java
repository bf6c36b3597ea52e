// Stand-in for the IDE platform: a debug session: its process, where it is suspended, its listeners.
package com.intellij.xdebugger;

import com.intellij.execution.configurations.RunProfile;
import com.intellij.openapi.actionSystem.DataKey;
import com.intellij.openapi.project.Project;
import com.intellij.xdebugger.frame.XSuspendContext;

public interface XDebugSession {
  DataKey<XDebugSession> DATA_KEY = DataKey.create("XDebugSession");

  Project getProject();

  /** Null for sessions not started from a run configuration. */
  RunProfile getRunProfile();

  XDebugProcess getDebugProcess();

  /** Null while running. */
  XSuspendContext getSuspendContext();

  /** The position of the top frame while suspended, else null. */
  XSourcePosition getCurrentPosition();

  void addSessionListener(XDebugSessionListener listener);

  /** The process stopped here: the session becomes suspended. */
  void positionReached(XSuspendContext suspendContext);

  void resume();

  void stop();
}
