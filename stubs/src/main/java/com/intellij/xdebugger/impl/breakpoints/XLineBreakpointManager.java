// Stand-in for the IDE platform: the line breakpoints of editors; here, the data key of the gutter line an action is on.
package com.intellij.xdebugger.impl.breakpoints;

import com.intellij.openapi.actionSystem.DataKey;

public final class XLineBreakpointManager {
  public static final DataKey<Integer> BREAKPOINT_LINE_KEY = DataKey.create("xdebugger.breakpoint.line");

  private XLineBreakpointManager() { }
}
