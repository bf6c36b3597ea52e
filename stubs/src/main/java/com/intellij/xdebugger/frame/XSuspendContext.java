// Stand-in for the IDE platform: the state of a suspended debug process.
package com.intellij.xdebugger.frame;

public abstract class XSuspendContext {
  /** Null when no thread is active. */
  public XExecutionStack getActiveExecutionStack() { return null; }
}
