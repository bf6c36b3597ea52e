// Stand-in for the IDE platform: how a hint is to be shown (where, and on which side of its target).
package com.intellij.ui;

import com.intellij.openapi.ui.popup.Balloon;
import java.awt.Component;
import java.awt.Point;

public class HintHint {
  private final Component originalComponent;
  private final Point originalPoint;
  private Balloon.Position preferredPosition = Balloon.Position.below;

  public HintHint() { this(null, new Point()); }

  public HintHint(Component originalComponent, Point originalPoint) {
    this.originalComponent = originalComponent;
    this.originalPoint = new Point(originalPoint);
  }

  public Component getOriginalComponent() { return originalComponent; }

  public Point getOriginalPoint() { return new Point(originalPoint); }

  public Balloon.Position getPreferredPosition() { return preferredPosition; }

  public HintHint setPreferredPosition(Balloon.Position position) {
    preferredPosition = position;
    return this;
  }
}
