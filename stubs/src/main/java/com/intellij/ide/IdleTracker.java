// Stand-in for the IDE platform: tracks how long the user has been idle.
package com.intellij.ide;

import com.intellij.openapi.components.Service;

@Service
public final class IdleTracker {
  private volatile long lastActivity = System.currentTimeMillis();

  public void restartIdleTimer() { lastActivity = System.currentTimeMillis(); }

  public long getIdleTimeMillis() { return System.currentTimeMillis() - lastActivity; }
}
