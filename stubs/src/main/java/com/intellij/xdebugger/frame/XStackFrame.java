// Stand-in for the IDE platform: a frame of a suspended thread's stack.
package com.intellij.xdebugger.frame;

import com.intellij.xdebugger.XSourcePosition;

public abstract class XStackFrame {
  /** Null when the frame has no place in the sources. */
  public XSourcePosition getSourcePosition() { return null; }
}
