// Stand-in for the IDE platform: a message bundle read from a properties resource of the caller's class loader.
package com.intellij;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public class DynamicBundle {
  private final Class<?> bundleClass;
  private final String pathToBundle;

  public DynamicBundle(Class<?> bundleClass, String pathToBundle) {
    this.bundleClass = bundleClass;
    this.pathToBundle = pathToBundle;
  }

  public String getMessage(String key, Object... params) {
    // Always reads the root locale's texts; the platform's DynamicBundle can take a language
    // pack's locale instead.
    String pattern = ResourceBundle.getBundle(pathToBundle, java.util.Locale.ROOT, bundleClass.getClassLoader()).getString(key);
    return params.length == 0 ? pattern : MessageFormat.format(pattern, params);
  }
}
