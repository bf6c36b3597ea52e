// Stand-in for the IDE platform: runs code that may read and later write the model.
package com.intellij.openapi.application;

import com.intellij.openapi.util.ThrowableComputable;

public final class WriteIntentReadAction {
  private WriteIntentReadAction() { }

  /**
   * Runs without taking any lock, unlike the platform.
   */
  public static void run(Runnable action) { action.run(); }

  public static <T, E extends Throwable> T compute(ThrowableComputable<T, E> action) throws E { return action.compute(); }
}
