// Stand-in for the IDE platform: restarts the IDE process; the arguments for the next start are kept (no launcher here can restart it).
package com.intellij.util;

import java.util.List;

public final class Restarter {
  private static volatile List<String> mainAppArgs;

  private Restarter() { }

  /** A restart needs the IDE's launcher, which this host lacks; set idea.restart.supported to claim one. */
  public static boolean isSupported() { return Boolean.getBoolean("idea.restart.supported"); }

  public static void setMainAppArgs(List<String> args) { mainAppArgs = List.copyOf(args); }

  /** The arguments the next start gets, or null when none were set. */
  public static List<String> getMainAppArgs() { return mainAppArgs; }
}
