// Stand-in for the IDE platform: a balloon; none can be shown headless, so it keeps its state (content, place, shown or hidden) and calls its listeners.
package com.intellij.ui;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.ui.popup.Balloon;
import com.intellij.openapi.ui.popup.BalloonBuilder;
import com.intellij.openapi.ui.popup.BalloonListener;
import com.intellij.openapi.ui.popup.JBPopupListener;
import com.intellij.openapi.ui.popup.LightweightWindowEvent;
import com.intellij.openapi.util.Disposer;
import com.intellij.ui.awt.RelativePoint;
import com.intellij.util.ui.PositionTracker;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.swing.JComponent;
import javax.swing.JLayeredPane;

public class BalloonImpl implements Balloon {
  /** Keeps a balloon's settings; the ones that only change the look of a window never drawn are taken and dropped. */
  public static class Builder implements BalloonBuilder {
    private final JComponent content;
    private String title;
    private Disposable anchor;

    public Builder(JComponent content) { this.content = content; }

    @Override public BalloonBuilder setBorderColor(Color color) { return this; }
    @Override public BalloonBuilder setBorderInsets(Insets insets) { return this; }
    @Override public BalloonBuilder setFillColor(Color color) { return this; }
    @Override public BalloonBuilder setHideOnClickOutside(boolean hide) { return this; }
    @Override public BalloonBuilder setHideOnKeyOutside(boolean hide) { return this; }
    @Override public BalloonBuilder setShowCallout(boolean show) { return this; }
    @Override public BalloonBuilder setCloseButtonEnabled(boolean enabled) { return this; }
    @Override public BalloonBuilder setFadeoutTime(long fadeoutTime) { return this; }
    @Override public BalloonBuilder setAnimationCycle(int time) { return this; }
    @Override public BalloonBuilder setHideOnFrameResize(boolean hide) { return this; }
    @Override public BalloonBuilder setHideOnLinkClick(boolean hide) { return this; }
    @Override public BalloonBuilder setClickHandler(ActionListener listener, boolean closeOnClick) { return this; }
    @Override public BalloonBuilder setCalloutShift(int length) { return this; }
    @Override public BalloonBuilder setPositionChangeXShift(int positionChangeXShift) { return this; }
    @Override public BalloonBuilder setPositionChangeYShift(int positionChangeYShift) { return this; }
    @Override public BalloonBuilder setHideOnAction(boolean hideOnAction) { return this; }
    @Override public BalloonBuilder setDialogMode(boolean dialogMode) { return this; }
    @Override public BalloonBuilder setTitle(String title) { this.title = title; return this; }
    @Override public BalloonBuilder setContentInsets(Insets insets) { return this; }
    @Override public BalloonBuilder setShadow(boolean shadow) { return this; }
    @Override public BalloonBuilder setSmallVariant(boolean smallVariant) { return this; }
    @Override public BalloonBuilder setLayer(Layer layer) { return this; }
    @Override public BalloonBuilder setBlockClicksThroughBalloon(boolean block) { return this; }
    @Override public BalloonBuilder setRequestFocus(boolean requestFocus) { return this; }
    @Override public BalloonBuilder setHideOnCloseClick(boolean hideOnCloseClick) { return this; }
    @Override public BalloonBuilder setDisposable(Disposable anchor) { this.anchor = anchor; return this; }

    @Override
    public Balloon createBalloon() {
      BalloonImpl balloon = new BalloonImpl(content, title);
      if (anchor != null) Disposer.register(anchor, balloon);
      return balloon;
    }
  }

  private final JComponent myContent;
  private final List<JBPopupListener> myListeners = new CopyOnWriteArrayList<>();
  private String myTitle;
  private RelativePoint myTarget;
  private Position myPosition;
  private boolean myShown;
  private boolean myHidden;
  private boolean myDisposed;

  BalloonImpl(JComponent content, String title) {
    myContent = content;
    myTitle = title;
  }

  public JComponent getContent() { return myContent; }

  public String getTitle() { return myTitle; }

  /** Where the balloon points, once shown. */
  public RelativePoint getTarget() { return myTarget; }

  public Position getPosition() { return myPosition; }

  @Override
  public void show(PositionTracker<Balloon> tracker, Position preferredPosition) {
    if (myShown || myDisposed) return;
    for (JBPopupListener listener : myListeners) listener.beforeShown(new LightweightWindowEvent(this, false));
    myTarget = tracker.recalculateLocation(this);
    myPosition = preferredPosition;
    myShown = true;
    myContent.putClientProperty(Balloon.class, this);
    ApplicationManager.getApplication().getMessageBus().syncPublisher(BalloonListener.TOPIC).balloonShown(this);
  }

  @Override
  public void show(RelativePoint target, Position preferredPosition) { show(new PositionTracker.Static<>(target), preferredPosition); }

  @Override
  public void show(JLayeredPane pane) { show(new RelativePoint(pane, new Point()), Position.below); }

  @Override
  public void showInCenterOf(JComponent component) {
    show(new RelativePoint(component, new Point(component.getWidth() / 2, component.getHeight() / 2)), Position.below);
  }

  @Override
  public Dimension getPreferredSize() { return myContent.getPreferredSize(); }

  /**
   * The bounds are dropped here, so nothing moves or resizes; the platform balloon is moved and
   * resized to them.
   */
  @Override
  public void setBounds(Rectangle bounds) { }

  @Override
  public void addListener(JBPopupListener listener) { myListeners.add(listener); }

  @Override
  public void hide() { hide(false); }

  @Override
  public void hide(boolean ok) {
    if (myHidden) return;
    myHidden = true;
    myContent.putClientProperty(Balloon.class, null);
    if (myShown) {
      for (JBPopupListener listener : myListeners) listener.onClosed(new LightweightWindowEvent(this, ok));
    }
    Disposer.dispose(this);
  }

  @Override
  public void setAnimationEnabled(boolean enabled) { }

  @Override
  public boolean wasFadedIn() { return myShown; }

  @Override
  public boolean wasFadedOut() { return myHidden; }

  @Override
  public boolean isDisposed() { return myDisposed; }

  @Override
  public void setTitle(String title) { myTitle = title; }

  /**
   * Does nothing here, whereas the platform balloon recomputes its size and place from its
   * tracker.
   */
  @Override
  public void revalidate() { }

  @Override
  public void revalidate(PositionTracker<Balloon> tracker) { if (myShown) myTarget = tracker.recalculateLocation(this); }

  @Override
  public void dispose() {
    if (myDisposed) return;
    if (!myHidden) hide(false);
    myDisposed = true;
  }
}
