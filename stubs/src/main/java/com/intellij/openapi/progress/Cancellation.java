// Stand-in for the IDE platform: sections of code that cancellation does not stop.
package com.intellij.openapi.progress;

import com.intellij.openapi.application.AccessToken;

public final class Cancellation {
  private static final ThreadLocal<Integer> nonCancelable = ThreadLocal.withInitial(() -> 0);

  private Cancellation() { }

  public static boolean isInNonCancelableSection() { return nonCancelable.get() > 0; }

  /** Until the token is closed, cancellation checks on this thread pass. */
  public static AccessToken withNonCancelableSection() {
    nonCancelable.set(nonCancelable.get() + 1);
    return new AccessToken() {
      @Override
      public void finish() { nonCancelable.set(nonCancelable.get() - 1); }
    };
  }
}
