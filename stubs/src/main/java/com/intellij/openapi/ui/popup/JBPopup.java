// Stand-in for the IDE platform: a popup window (list, tree or component), shown relative to something.
package com.intellij.openapi.ui.popup;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.ui.awt.RelativePoint;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.InputEvent;
import javax.swing.JComponent;
import org.jetbrains.annotations.NotNull;

public interface JBPopup extends Disposable {
  void show(RelativePoint point);

  void show(@NotNull Component owner);

  void showInCenterOf(Component component);

  void showUnderneathOf(Component component);

  void showInScreenCoordinates(Component owner, Point point);

  void showInBestPositionFor(DataContext dataContext);

  void showInBestPositionFor(Editor editor);

  void showInFocusCenter();

  void showCenteredInCurrentWindow(Project project);

  Point getBestPositionFor(DataContext dataContext);

  void cancel();

  void cancel(InputEvent e);

  void closeOk(InputEvent e);

  boolean isVisible();

  JComponent getContent();

  void setSize(Dimension size);

  Dimension getSize();

  Point getLocationOnScreen();

  void pack(boolean width, boolean height);

  void moveToFitScreen();

  void addListener(JBPopupListener listener);

  void removeListener(JBPopupListener listener);

  boolean isDisposed();

  void setFinalRunnable(Runnable runnable);

  void setRequestFocus(boolean requestFocus);

  void setMinimumSize(Dimension size);

  void setAdText(String text, int alignment);

  void setCaption(String title);

  boolean isFocused();

  boolean isPersistent();

  boolean isNativePopup();

  boolean isModalContext();

  boolean canShow();
}
