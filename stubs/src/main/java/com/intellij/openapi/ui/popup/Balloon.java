// Stand-in for the IDE platform: a balloon (a tooltip-like message) pointing at a place.
package com.intellij.openapi.ui.popup;

import com.intellij.openapi.Disposable;
import com.intellij.ui.awt.RelativePoint;
import com.intellij.util.ui.PositionTracker;
import java.awt.Dimension;
import java.awt.Rectangle;
import javax.swing.JComponent;
import javax.swing.JLayeredPane;

public interface Balloon extends Disposable {
  enum Position { below, above, atLeft, atRight }

  enum Layer { normal, top }

  void show(PositionTracker<Balloon> tracker, Position preferredPosition);

  void show(RelativePoint target, Position preferredPosition);

  void show(JLayeredPane pane);

  void showInCenterOf(JComponent component);

  Dimension getPreferredSize();

  void setBounds(Rectangle bounds);

  void addListener(JBPopupListener listener);

  void hide();

  void hide(boolean ok);

  void setAnimationEnabled(boolean enabled);

  boolean wasFadedIn();

  boolean wasFadedOut();

  boolean isDisposed();

  void setTitle(String title);

  void revalidate();

  void revalidate(PositionTracker<Balloon> tracker);
}
