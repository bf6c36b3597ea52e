// Stand-in for the IDE platform: small UI helpers: paths as shown to users, and component user data.
package com.intellij.openapi.ui;

import java.io.File;
import java.nio.file.Path;
import javax.swing.JComponent;

public final class UiUtils {
  private UiUtils() { }

  /** The path as shown: with the system's separators, and the home folder as "~". */
  public static String getPresentablePath(String path) {
    if (path == null || path.isEmpty()) return "";
    String shown = path.replace('/', File.separatorChar);
    String home = System.getProperty("user.home");
    return home != null && shown.startsWith(home) ? "~" + shown.substring(home.length()) : shown;
  }

  /** The path as kept: "~" expanded, normalised, with forward slashes. */
  public static String getCanonicalPath(String path) {
    if (path == null || path.isEmpty()) return "";
    String expanded = path.startsWith("~") ? System.getProperty("user.home") + path.substring(1) : path;
    return Path.of(expanded).normalize().toString().replace(File.separatorChar, '/');
  }

  public static void putUserData(JComponent component, Object key, Object value) { component.putClientProperty(key, value); }
}
