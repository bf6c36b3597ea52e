// Stand-in for the IDE platform: typed access to Swing client properties.
package com.intellij.ui;

import com.intellij.openapi.util.Key;
import java.awt.Component;
import javax.swing.JComponent;

public final class ClientProperty {
  /** The value under the key (or under its name, as Swing code may store it), or null. */
  @SuppressWarnings("unchecked")
  public static <T> T get(Component component, Key<T> key) {
    if (!(component instanceof JComponent)) return null;
    Object value = ((JComponent)component).getClientProperty(key);
    if (value == null) value = ((JComponent)component).getClientProperty(key.toString());
    return (T)value;
  }

  public static Object get(Component component, Object key) {
    return component instanceof JComponent ? ((JComponent)component).getClientProperty(key) : null;
  }

  public static boolean isTrue(Component component, Object key) { return Boolean.TRUE.equals(get(component, key)); }

}
