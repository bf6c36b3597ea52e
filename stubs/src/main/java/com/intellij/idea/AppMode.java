// Stand-in for the IDE platform: how the IDE process was started.
package com.intellij.idea;

public final class AppMode {
  private AppMode() { }

  /** True when the IDE runs as a remote-development host; the host's main sets it. */
  public static boolean isRemoteDevHost() { return Boolean.getBoolean("idea.remote.dev.host"); }
}
