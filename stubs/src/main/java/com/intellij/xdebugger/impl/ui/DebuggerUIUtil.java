// Stand-in for the IDE platform: debugger UI helpers; here, the data key of the line a debugger action is on.
package com.intellij.xdebugger.impl.ui;

import com.intellij.openapi.actionSystem.DataKey;

public final class DebuggerUIUtil {
  public static final DataKey<Integer> LINE_NUMBER = DataKey.create("x.debugger.line.number");

  private DebuggerUIUtil() { }
}
