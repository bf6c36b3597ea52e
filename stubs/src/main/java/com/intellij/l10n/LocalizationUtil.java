// Stand-in for the IDE platform: the locale the IDE's texts are shown in, the one the user picked.
package com.intellij.l10n;

import java.util.Locale;

public final class LocalizationUtil {
  private LocalizationUtil() { }

  public static Locale getLocale() { return Locale.forLanguageTag(LocalizationStateService.getInstance().getSelectedLocale()); }
}
