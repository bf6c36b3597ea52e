// Stand-in for the IDE platform: simple named values kept by the application.
package com.intellij.ide.util;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.Service;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Service
public final class PropertiesComponent {
  /**
   * Held in memory only; the platform's values persist across restarts.
   */
  private final Map<String, String> values = new ConcurrentHashMap<>();

  public static PropertiesComponent getInstance() { return ApplicationManager.getApplication().getService(PropertiesComponent.class); }

  public void setValue(String name, boolean value) { values.put(name, String.valueOf(value)); }

  public boolean getBoolean(String name) { return Boolean.parseBoolean(values.get(name)); }
}
