// Stand-in for the IDE platform: the stack of one suspended thread.
package com.intellij.xdebugger.frame;

public abstract class XExecutionStack {
  /** Null when the stack is empty. */
  public abstract XStackFrame getTopFrame();
}
