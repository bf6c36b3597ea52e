// Stand-in for the IDE platform: hears a debug session pause, resume and stop.
package com.intellij.xdebugger;

public interface XDebugSessionListener {
  default void sessionPaused() { }

  default void sessionResumed() { }

  default void sessionStopped() { }
}
