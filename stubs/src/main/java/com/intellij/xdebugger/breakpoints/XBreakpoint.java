// Stand-in for the IDE platform: a breakpoint.
package com.intellij.xdebugger.breakpoints;

import com.intellij.xdebugger.XSourcePosition;

public interface XBreakpoint<P> {
  /** Null for breakpoints that are not at a place in the sources. */
  XSourcePosition getSourcePosition();
}
