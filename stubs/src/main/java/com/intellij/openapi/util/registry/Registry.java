// Stand-in for the IDE platform: registry values, set at run time or declared with defaults in plugin.xml.
package com.intellij.openapi.util.registry;

import com.intellij.serviceContainer.PluginXml;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.w3c.dom.Element;

public final class Registry {
  private static final Map<String, RegistryValue> values = new ConcurrentHashMap<>();

  private Registry() { }

  public static RegistryValue get(String key) { return values.computeIfAbsent(key, k -> new RegistryValue(k, declaredDefault(k))); }

  static String declaredDefault(String key) {
    for (Element e : PluginXml.getInstance().getExtensionElements("com.intellij.registryKey")) {
      if (key.equals(e.getAttribute("key"))) return e.getAttribute("defaultValue");
    }
    return System.getProperty(key);
  }

  public static boolean is(String key) { return get(key).asBoolean(); }

  public static boolean is(String key, boolean defaultValue) {
    String value = get(key).getValue();
    return value == null ? defaultValue : Boolean.parseBoolean(value);
  }

  public static int intValue(String key) { return get(key).asInteger(); }

  public static int intValue(String key, int defaultValue) {
    String value = get(key).getValue();
    return value == null ? defaultValue : Integer.parseInt(value.trim());
  }

  public static double doubleValue(String key) { return get(key).asDouble(); }

  public static String stringValue(String key) { return get(key).asString(); }
}
