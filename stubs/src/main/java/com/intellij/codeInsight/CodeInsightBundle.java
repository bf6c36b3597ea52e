// Stand-in for the IDE platform: texts of code insight features.
package com.intellij.codeInsight;

import com.intellij.DynamicBundle;

public final class CodeInsightBundle {
  private static final DynamicBundle BUNDLE = new DynamicBundle(CodeInsightBundle.class, "messages.CodeInsightBundle");

  public static String message(String key, Object... params) { return BUNDLE.getMessage(key, params); }
}
