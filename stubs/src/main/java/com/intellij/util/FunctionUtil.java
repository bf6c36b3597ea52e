// Stand-in for the IDE platform: function helpers.
package com.intellij.util;

public final class FunctionUtil {
  private FunctionUtil() { }

  /** Runs the given runnables in order; nulls are skipped. */
  public static Runnable composeRunnables(Runnable... runnables) {
    return () -> { for (Runnable r : runnables) if (r != null) r.run(); };
  }
}
