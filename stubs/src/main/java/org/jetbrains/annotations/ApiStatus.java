// Stand-in for the IDE platform's annotations: API status markers that the stdlib's annotations jar lacks.
package org.jetbrains.annotations;

import java.lang.annotation.*;

public final class ApiStatus {
  private ApiStatus() { }

  @Documented
  @Retention(RetentionPolicy.CLASS)
  public @interface Internal { }

  @Documented
  @Retention(RetentionPolicy.CLASS)
  public @interface Experimental { }

  @Documented
  @Retention(RetentionPolicy.CLASS)
  public @interface ScheduledForRemoval {
    String inVersion() default "";
  }
}
