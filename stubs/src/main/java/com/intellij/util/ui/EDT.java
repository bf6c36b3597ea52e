// Stand-in for the IDE platform: checks for the Swing event thread.
package com.intellij.util.ui;

import javax.swing.SwingUtilities;

public final class EDT {
  public static boolean isCurrentThreadEdt() { return SwingUtilities.isEventDispatchThread(); }

  public static void assertIsEdt() {
    if (!isCurrentThreadEdt()) throw new IllegalStateException("Access is allowed from the event dispatch thread only, not " + Thread.currentThread());
  }
}
