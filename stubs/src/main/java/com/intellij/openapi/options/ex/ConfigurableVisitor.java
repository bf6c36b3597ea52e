// Stand-in for the IDE platform: helpers over settings pages.
package com.intellij.openapi.options.ex;

import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.SearchableConfigurable;

public final class ConfigurableVisitor {
  private ConfigurableVisitor() { }

  /** The page's id, or its class name when it has none. */
  public static String getId(Configurable configurable) {
    String id = configurable instanceof SearchableConfigurable searchable ? searchable.getId() : null;
    return id != null ? id : configurable.getClass().getName();
  }
}
