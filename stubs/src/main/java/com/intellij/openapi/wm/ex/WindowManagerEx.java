// Stand-in for the IDE platform: the window manager's wider interface.
package com.intellij.openapi.wm.ex;

import com.intellij.openapi.wm.WindowManager;

public abstract class WindowManagerEx extends WindowManager {
  public static WindowManagerEx getInstanceEx() { return (WindowManagerEx)getInstance(); }
}
