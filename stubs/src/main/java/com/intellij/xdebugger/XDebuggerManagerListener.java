// Stand-in for the IDE platform: hears debug processes start and stop and the current session change.
package com.intellij.xdebugger;

public interface XDebuggerManagerListener {
  default void processStarted(XDebugProcess debugProcess) { }

  default void processStopped(XDebugProcess debugProcess) { }

  default void currentSessionChanged(XDebugSession previousSession, XDebugSession currentSession) { }
}
