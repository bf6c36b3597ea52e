// Stand-in for the IDE platform: extensions kept by the class they serve, found for a class through its supertypes.
package com.intellij.openapi.util;

import com.intellij.openapi.extensions.ExtensionPointName;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ClassExtension<T> {
  private final ExtensionPointName<ClassExtensionPoint<T>> point;

  public ClassExtension(String epName) { point = new ExtensionPointName<>(epName); }

  /** The extensions for the class, then for its interfaces, then for each superclass (with its interfaces) in turn. */
  public List<T> forKey(Class<?> key) {
    List<T> result = new ArrayList<>();
    for (Class<?> type : supertypes(key)) {
      for (ClassExtensionPoint<T> extension : point.getExtensionList()) {
        if (type.getName().equals(extension.forClass)) result.add(extension.getInstance());
      }
    }
    return Collections.unmodifiableList(result);
  }

  /** The first extension that {@link #forKey} finds, or null. */
  public T forClass(Class<?> key) {
    List<T> all = forKey(key);
    return all.isEmpty() ? null : all.get(0);
  }

  private static Set<Class<?>> supertypes(Class<?> key) {
    Set<Class<?>> result = new LinkedHashSet<>();
    for (Class<?> c = key; c != null; c = c.getSuperclass()) {
      result.add(c);
      addInterfaces(c, result);
    }
    return result;
  }

  private static void addInterfaces(Class<?> type, Set<Class<?>> result) {
    for (Class<?> i : type.getInterfaces()) {
      if (result.add(i)) addInterfaces(i, result);
    }
  }
}
