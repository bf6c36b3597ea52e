// Stand-in for the IDE platform: a settings file (relative to the options folder) a persistent component is saved in.
package com.intellij.openapi.components;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface Storage {
  String value() default "";

  RoamingType roamingType() default RoamingType.DEFAULT;

  /** An old location, read but no longer written. */
  boolean deprecated() default false;
}
