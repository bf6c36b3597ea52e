// Stand-in for the IDE platform: a point given relative to a component.
package com.intellij.ui.awt;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseEvent;
import javax.swing.SwingUtilities;

public class RelativePoint {
  private final Component component;
  private final Point point;
  private final Point originalPoint;

  public RelativePoint(Component component, Point point) {
    this.component = component;
    this.point = new Point(point);
    this.originalPoint = point;
  }

  public RelativePoint(MouseEvent event) { this(event.getComponent(), event.getPoint()); }

  public Component getComponent() { return component; }

  public Component getOriginalComponent() { return component; }

  public Point getPoint() { return new Point(point); }

  /** The point as it was given (of its own class, such as a client's point). */
  public Point getOriginalPoint() { return originalPoint; }

  /** The point in the coordinates of another component. */
  public Point getPoint(Component other) { return SwingUtilities.convertPoint(component, point, other); }

  /** The point on the screen; a component that is not showing counts as placed at the screen's origin. */
  /** The same point, relative to [other]. */
  public RelativePoint getPointOn(Component other) { return new RelativePoint(other, getPoint(other)); }

  public Point getScreenPoint() {
    Point p = new Point(point);
    if (component != null && component.isShowing()) SwingUtilities.convertPointToScreen(p, component);
    return p;
  }

  @Override
  public String toString() { return point + " in " + component; }
}
