// Stand-in for the IDE platform: the common texts (button names) of the IDE.
package com.intellij;

public final class CommonBundle {
  private static final DynamicBundle BUNDLE = new DynamicBundle(CommonBundle.class, "messages.CommonBundle");

  private static String message(String key, Object... params) { return BUNDLE.getMessage(key, params); }

  public static String getOkButtonText() { return message("button.ok"); }

  public static String getCancelButtonText() { return message("button.cancel"); }

  public static String getYesButtonText() { return message("button.yes"); }

  public static String getNoButtonText() { return message("button.no"); }
}
