// Stand-in for the IDE platform: measures how long chosen popups take to show; no popup is chosen on this host.
package com.intellij.openapi.actionSystem.impl;

import com.intellij.openapi.ui.popup.JBPopup;
import java.awt.Window;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public final class PopupShowingTimeTracker {
  private static final Set<Object> tracked = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

  public static boolean isTrackedPopup(JBPopup popup) { return tracked.contains(popup); }

  public static boolean isTrackedPopupWindow(Window window) { return tracked.contains(window); }
}
