// Stand-in for the IDE platform: tells where a popup or balloon points to, relative to a component.
package com.intellij.util.ui;

import com.intellij.openapi.Disposable;
import com.intellij.ui.awt.RelativePoint;
import java.awt.Component;

public abstract class PositionTracker<T> implements Disposable {
  private final Component component;

  protected PositionTracker(Component component) { this.component = component; }

  public final Component getComponent() { return component; }

  public abstract RelativePoint recalculateLocation(T object);

  @Override
  public void dispose() { }

  /** Always the same point. */
  public static final class Static<T> extends PositionTracker<T> {
    private final RelativePoint point;

    public Static(RelativePoint point) {
      super(point.getComponent());
      this.point = point;
    }

    @Override
    public RelativePoint recalculateLocation(T object) { return point; }
  }
}
