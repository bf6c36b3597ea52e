// Stand-in for the IDE platform: names the saved state of a persistent component; components without it are not saved.
package com.intellij.openapi.components;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface State {
  String name();

  /** The files it is saved in; with none, a file named after the state. */
  Storage[] storages() default {};

  /** A folder its settings are also exported to. */
  String additionalExportDirectory() default "";
}
