// Stand-in for the IDE platform: an icon that cycles through frames (a spinner); it keeps its frames and the current one.
package com.intellij.util.ui;

import java.awt.Component;
import java.awt.Graphics;
import java.util.List;
import javax.swing.Icon;

public class AnimatedIcon implements Icon {
  private final List<Icon> frames;
  private int current;

  public AnimatedIcon(Icon... frames) { this.frames = List.of(frames); }

  public List<Icon> getFrames() { return frames; }

  public Icon getCurrentFrame() { return frames.isEmpty() ? null : frames.get(current); }

  public void nextFrame() { if (!frames.isEmpty()) current = (current + 1) % frames.size(); }

  @Override public void paintIcon(Component c, Graphics g, int x, int y) { Icon f = getCurrentFrame(); if (f != null) f.paintIcon(c, g, x, y); }
  @Override public int getIconWidth() { Icon f = getCurrentFrame(); return f == null ? 0 : f.getIconWidth(); }
  @Override public int getIconHeight() { Icon f = getCurrentFrame(); return f == null ? 0 : f.getIconHeight(); }
}
