// Stand-in for the IDE platform: the installed plugins and how the IDE was started.
package com.intellij.ide.plugins;

public final class PluginManagerCore {
  private PluginManagerCore() { }

  /** Whether the IDE runs from its source tree (a development build), as the idea.is.running.from.sources property says. */
  public static boolean isRunningFromSources() { return Boolean.getBoolean("idea.is.running.from.sources"); }
}
