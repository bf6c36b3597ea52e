// Stand-in for the IDE platform: told of the application's write actions, and asked before it exits.
package com.intellij.openapi.application;

import java.util.EventListener;

public interface ApplicationListener extends EventListener {
  /** False vetoes the exit. */
  default boolean canExitApplication() { return true; }

  default void writeActionStarted(Object action) { }
}
