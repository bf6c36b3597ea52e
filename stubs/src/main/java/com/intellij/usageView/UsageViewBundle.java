// Stand-in for the IDE platform: texts of the usage view.
package com.intellij.usageView;

import com.intellij.DynamicBundle;

public final class UsageViewBundle {
  private static final DynamicBundle BUNDLE = new DynamicBundle(UsageViewBundle.class, "messages.UsageViewBundle");

  public static String message(String key, Object... params) { return BUNDLE.getMessage(key, params); }
}
