// Stand-in for the IDE platform: makes images (without a screen, plain buffered images).
package com.intellij.util.ui;

import java.awt.GraphicsConfiguration;
import java.awt.image.BufferedImage;

public final class ImageUtil {
  public static BufferedImage createImage(GraphicsConfiguration gc, int width, int height, int type) {
    return new BufferedImage(Math.max(1, width), Math.max(1, height), type);
  }
}
