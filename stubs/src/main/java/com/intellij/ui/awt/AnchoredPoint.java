// Stand-in for the IDE platform: a point at an anchor (corner, side) of a component.
package com.intellij.ui.awt;

import java.awt.Component;
import java.awt.Point;

public class AnchoredPoint extends RelativePoint {
  public enum Anchor { CENTER, TOP_LEFT, TOP, TOP_RIGHT, RIGHT, BOTTOM_RIGHT, BOTTOM, BOTTOM_LEFT, LEFT }

  private final Anchor anchor;

  public AnchoredPoint(Anchor anchor, Component component) { this(anchor, component, new Point()); }

  public AnchoredPoint(Anchor anchor, Component component, Point offset) {
    super(component, at(anchor, component, offset));
    this.anchor = anchor;
  }

  public Anchor getAnchor() { return anchor; }

  private static Point at(Anchor anchor, Component c, Point offset) {
    int w = c.getWidth(), h = c.getHeight();
    int x = switch (anchor) { case TOP_LEFT, LEFT, BOTTOM_LEFT -> 0; case TOP, BOTTOM, CENTER -> w / 2; default -> w; };
    int y = switch (anchor) { case TOP_LEFT, TOP, TOP_RIGHT -> 0; case LEFT, RIGHT, CENTER -> h / 2; default -> h; };
    return new Point(x + offset.x, y + offset.y);
  }
}
