// Stand-in for the IDE platform: the index of searchable settings options (an application service).
package com.intellij.ide.ui.search;

import com.intellij.openapi.components.Service;

@Service
public abstract class SearchableOptionsRegistrar {
  /** The application's registrar: the service container takes this instance. */
  public static final SearchableOptionsRegistrar INSTANCE = new SearchableOptionsRegistrarImpl();
}
