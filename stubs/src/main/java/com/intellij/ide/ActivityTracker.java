// Stand-in for the IDE platform: counts user activity, so that action states are refreshed when it changes.
package com.intellij.ide;

import java.util.concurrent.atomic.AtomicInteger;

public final class ActivityTracker {
  private static final ActivityTracker INSTANCE = new ActivityTracker();
  private final AtomicInteger count = new AtomicInteger();

  public static ActivityTracker getInstance() { return INSTANCE; }

  public int getCount() { return count.get(); }

  public void inc() { count.incrementAndGet(); }
}
