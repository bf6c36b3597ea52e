// Stand-in for the IDE platform: the screens the IDE draws on; a host without a display has none.
package com.intellij.platform.impl.toolkit;

import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;

public final class IdeGraphicsEnvironment {
  private static final IdeGraphicsEnvironment INSTANCE = new IdeGraphicsEnvironment();

  private IdeGraphicsEnvironment() { }

  public static IdeGraphicsEnvironment getInstance() { return INSTANCE; }

  /** The configuration of the screen that holds most of [bounds]; null without screens. */
  public GraphicsConfiguration findGraphicsConfigurationFor(Rectangle bounds) {
    if (GraphicsEnvironment.isHeadless()) return null;
    GraphicsConfiguration best = null;
    long bestArea = -1;
    for (GraphicsDevice device : GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()) {
      GraphicsConfiguration gc = device.getDefaultConfiguration();
      Rectangle common = gc.getBounds().intersection(bounds);
      long area = common.isEmpty() ? 0 : (long)common.width * common.height;
      if (area > bestArea) {
        best = gc;
        bestArea = area;
      }
    }
    return best;
  }
}
