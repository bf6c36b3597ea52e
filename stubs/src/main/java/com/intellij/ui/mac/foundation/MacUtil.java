// Stand-in for the IDE platform: macOS helpers; waking the display is only logged here.
package com.intellij.ui.mac.foundation;

import com.intellij.openapi.diagnostic.Logger;

public final class MacUtil {
  private MacUtil() { }

  /** Returns the action that wakes the display up, for the given reason. */
  public static Runnable wakeUpNeo(String reason) {
    return () -> Logger.getInstance(MacUtil.class).info("Wake up: " + reason);
  }
}
