// Stand-in for the IDE platform: texts of the IDE's own UI.
package com.intellij.ide;

import com.intellij.DynamicBundle;

public final class IdeBundle {
  private static final DynamicBundle BUNDLE = new DynamicBundle(IdeBundle.class, "messages.IdeBundle");

  public static String message(String key, Object... params) { return BUNDLE.getMessage(key, params); }
}
