// Stand-in for the IDE platform: tells whether a window is in full-screen mode.
package com.intellij.ui;

public interface FullScreenSupport {
  boolean isFullScreen();
}
