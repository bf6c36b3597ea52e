// Stand-in for the IDE platform: whether a project's indexes are being built ("dumb mode"). This host builds no indexes, so a project is never dumb.
package com.intellij.openapi.project;

import com.intellij.util.messages.Topic;

public class DumbService {
  public static final Topic<DumbModeListener> DUMB_MODE = new Topic<>("dumb mode", DumbModeListener.class);

  private static final DumbService INSTANCE = new DumbService();

  public static DumbService getInstance(Project project) { return INSTANCE; }

  public static boolean isDumb(Project project) { return false; }

  public static boolean isDumbAware(Object o) { return o instanceof DumbAware; }

  public boolean isUsableInCurrentContext(Object o) { return true; }

  public interface DumbModeListener {
    default void enteredDumbMode() { }

    default void exitDumbMode() { }
  }
}
