// Stand-in for the IDE platform: the language the user picked for the IDE, as a language tag.
package com.intellij.l10n;

import java.util.Locale;

public final class LocalizationStateService {
  private static final LocalizationStateService INSTANCE = new LocalizationStateService();

  private volatile String selectedLocale = Locale.ENGLISH.toLanguageTag();

  private LocalizationStateService() { }

  /** The service; null where localization is not installed (never here). */
  public static LocalizationStateService getInstance() { return INSTANCE; }

  public String getSelectedLocale() { return selectedLocale; }

  public void setSelectedLocale(String languageTag) { selectedLocale = languageTag; }
}
