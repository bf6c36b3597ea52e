// Stand-in for the IDE platform: whether the debugger runs split between frontend and backend.
package com.intellij.xdebugger;

public final class SplitDebuggerMode {
  private SplitDebuggerMode() { }

  /** On when an enabler says so. */
  public static boolean isSplitDebugger() {
    for (XDebuggerSplitModeEnabler enabler : XDebuggerSplitModeEnabler.EP_NAME.getExtensionList()) {
      if (enabler.useSplitDebuggerMode()) return true;
    }
    return false;
  }
}
