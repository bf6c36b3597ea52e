// Stand-in for the IDE platform: texts of the UI components.
package com.intellij.ui;

import com.intellij.DynamicBundle;

public final class UIBundle {
  private static final DynamicBundle BUNDLE = new DynamicBundle(UIBundle.class, "messages.UIBundle");

  public static String message(String key, Object... params) { return BUNDLE.getMessage(key, params); }
}
