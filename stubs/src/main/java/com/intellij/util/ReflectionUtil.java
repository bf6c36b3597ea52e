// Stand-in for the IDE platform: reflection helpers.
package com.intellij.util;

import java.lang.reflect.Field;

public final class ReflectionUtil {
  private ReflectionUtil() { }

  /** The value of the field [name] of type [fieldType] declared in [objectClass] or a superclass. */
  public static <T> T getField(Class<?> objectClass, Object object, Class<T> fieldType, String name) {
    for (Class<?> c = objectClass; c != null; c = c.getSuperclass()) {
      try {
        Field field = c.getDeclaredField(name);
        field.setAccessible(true);
        return fieldType.cast(field.get(object));
      }
      catch (NoSuchFieldException ignored) {
      }
      catch (IllegalAccessException e) {
        throw new IllegalStateException(e);
      }
    }
    throw new IllegalArgumentException("No field " + name + " in " + objectClass);
  }
}
