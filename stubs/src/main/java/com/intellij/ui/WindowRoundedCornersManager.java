// Stand-in for the IDE platform: the rounded-corner parameters set on windows (a value or an array of values).
package com.intellij.ui;

import java.awt.Window;
import java.util.Map;
import java.util.WeakHashMap;

public final class WindowRoundedCornersManager {
  private static final Map<Window, Object> params = new WeakHashMap<>();

  private WindowRoundedCornersManager() { }

  public static synchronized void setRoundedCorners(Window window, Object cornerParams) {
    if (cornerParams == null) params.remove(window);
    else params.put(window, cornerParams);
  }

  /** The parameters set on the window, or null. */
  public static synchronized Object getRoundedCornersParams(Window window) { return params.get(window); }
}
