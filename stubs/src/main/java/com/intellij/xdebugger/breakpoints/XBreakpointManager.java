// Stand-in for the IDE platform: the breakpoints of a project.
package com.intellij.xdebugger.breakpoints;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class XBreakpointManager {
  private final List<XBreakpoint<?>> breakpoints = new CopyOnWriteArrayList<>();

  public XBreakpoint<?>[] getAllBreakpoints() { return breakpoints.toArray(new XBreakpoint<?>[0]); }

  public void addBreakpoint(XBreakpoint<?> breakpoint) { breakpoints.add(breakpoint); }
}
