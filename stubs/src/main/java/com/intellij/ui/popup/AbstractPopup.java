// Stand-in for the IDE platform: a popup window; none can be shown headless, so it keeps its state (content, owner, place, shown or closed) and calls its listeners on show and close.
package com.intellij.ui.popup;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.JBPopup;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.ui.popup.JBPopupListener;
import com.intellij.openapi.ui.popup.LightweightWindowEvent;
import com.intellij.openapi.ui.popup.PopupShowOptionsBuilder;
import com.intellij.openapi.ui.popup.StackingPopupDispatcher;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.wm.WindowManager;
import com.intellij.ui.CaptionPanel;
import com.intellij.ui.TitlePanel;
import com.intellij.ui.awt.AnchoredPoint;
import com.intellij.ui.awt.RelativePoint;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public class AbstractPopup implements JBPopup {
  private final List<JBPopupListener> myListeners = new CopyOnWriteArrayList<>();
  Project myProject;
  JComponent myContent;
  JComponent myPreferredFocusedComponent;
  String myCaption;
  String myAdText;
  boolean myRequestFocus;
  boolean myFocusable = true;
  boolean myMovable;
  boolean myResizable;
  boolean myModalContext = true;
  boolean myCancelOnClickOutside = true;
  boolean myCancelOnWindowDeactivation = true;
  boolean myCancelKeyEnabled = true;
  Computable<Boolean> myCancelCallback;
  Runnable myOkHandler;
  private Runnable myFinalRunnable;
  private Dimension mySize;
  private Dimension myMinSize;
  private Component myOwner;
  private Point myLocation = new Point();
  private boolean mySpeedSearchAlwaysShown;
  private String mySpeedSearchEmptyText;
  private boolean myVisible;
  private boolean myDisposed;
  private boolean myCanceling;
  private boolean myOk;

  /** Sets the popup up around its content; until then it has none. */
  protected void init(Project project, JComponent content, JComponent preferredFocusedComponent, String caption) {
    myProject = project;
    myContent = content;
    myPreferredFocusedComponent = preferredFocusedComponent;
    myCaption = caption;
  }

  public Project getProject() { return myProject; }

  @Override
  public JComponent getContent() { return myContent; }

  /** The popup's own component: here the content itself. */
  public JComponent getComponent() { return myContent; }

  public Component getOwner() { return myOwner; }

  @Override
  public void addListener(JBPopupListener listener) { myListeners.add(listener); }

  @Override
  public void removeListener(JBPopupListener listener) { myListeners.remove(listener); }

  @Override
  public void setAdText(String text, int alignment) { myAdText = text; }

  public String getAdText() { return myAdText; }

  public CaptionPanel getTitle() {
    TitlePanel title = new TitlePanel(null, null);
    title.setText(myCaption);
    return title;
  }

  @Override
  public void setCaption(String title) { myCaption = title; }

  @Override
  public boolean isModalContext() { return myModalContext; }

  @Override
  public void setFinalRunnable(Runnable runnable) { myFinalRunnable = runnable; }

  public Runnable getFinalRunnable() { return myFinalRunnable; }

  @Override
  public void setRequestFocus(boolean requestFocus) { myRequestFocus = requestFocus; }

  @Override
  public void setMinimumSize(Dimension size) { myMinSize = size; }

  public void setSpeedSearchAlwaysShown() { mySpeedSearchAlwaysShown = true; }

  public void setSpeedSearchEmptyText(String text) { mySpeedSearchEmptyText = text; }

  public void setOk(boolean ok) { myOk = ok; }

  @Override
  public boolean isVisible() { return myVisible; }

  @Override
  public boolean isPersistent() { return !myCancelOnClickOutside && !myCancelOnWindowDeactivation; }

  @Override
  public boolean isNativePopup() { return false; }

  @Override
  public boolean isFocused() {
    Component focused = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
    return myVisible && myContent != null && focused != null && SwingUtilities.isDescendingFrom(focused, myContent);
  }

  @Override
  public boolean canShow() { return !myVisible && !myDisposed; }

  @Override
  public boolean isDisposed() { return myDisposed; }

  // Every way of showing comes down to showImpl.

  @Override
  public void show(Component owner) { showImpl(new PopupShowOptionsBuilder().withOwner(owner)); }

  @Override
  public void show(RelativePoint point) {
    Point screen = point.getScreenPoint();
    showImpl(new PopupShowOptionsBuilder().withOwner(point.getComponent()).withScreenXY(screen.x, screen.y));
  }

  @Override
  public void showInCenterOf(Component component) { showAt(component, AnchoredPoint.Anchor.CENTER, AnchoredPoint.Anchor.CENTER); }

  @Override
  public void showUnderneathOf(Component component) { showUnderneathOf(component, true); }

  /**
   * The useAlignment flag is ignored in this stub; the popup's top-left corner is always anchored
   * to the owner's bottom-left corner.
   */
  public void showUnderneathOf(Component component, boolean useAlignment) {
    showAt(component, AnchoredPoint.Anchor.BOTTOM_LEFT, AnchoredPoint.Anchor.TOP_LEFT);
  }

  private void showAt(Component owner, AnchoredPoint.Anchor ownerAnchor, AnchoredPoint.Anchor popupAnchor) {
    Point screen = new AnchoredPoint(ownerAnchor, owner).getScreenPoint();
    showImpl(new PopupShowOptionsBuilder().withOwner(owner).withScreenXY(screen.x, screen.y)
               .withOwnerAnchor(ownerAnchor).withPopupAnchor(popupAnchor));
  }

  @Override
  public void showCenteredInCurrentWindow(Project project) {
    Window window = getCurrentWindow(project);
    if (window != null) showInCenterOf(window);
    else show((Component)null);
  }

  @Override
  public void showInScreenCoordinates(Component owner, Point point) {
    showImpl(new PopupShowOptionsBuilder().withOwner(owner).withScreenXY(point.x, point.y));
  }

  @Override
  public void showInBestPositionFor(DataContext dataContext) { show(JBPopupFactory.getInstance().guessBestPopupLocation(dataContext)); }

  @Override
  public void showInBestPositionFor(Editor editor) { show(JBPopupFactory.getInstance().guessBestPopupLocation(editor)); }

  @Override
  public void showInFocusCenter() {
    Component focused = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
    if (focused != null) showInCenterOf(focused);
    else show((Component)null);
  }

  /** Whether the popup may be shown now. */
  protected boolean beforeShow() { return true; }

  public void showImpl(PopupShowOptionsBuilder showOptions) {
    if (!canShow() || !beforeShow()) return;
    PopupShowOptionsBuilder.Options options = showOptions.build();
    myOwner = options.getOwner();
    myLocation = new Point(options.getScreenX(), options.getScreenY());
    for (JBPopupListener listener : myListeners) listener.beforeShown(new LightweightWindowEvent(this));
    myVisible = true;
    StackingPopupDispatcher.getInstance().onPopupShown(this);
  }

  /** The window that a popup for the project is centred in: the project's frame, else the active window. */
  public static Window getCurrentWindow(Project project) {
    Window frame = project == null ? null : WindowManager.getInstance().getFrame(project);
    return frame != null ? frame : KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
  }

  @Override
  public Point getBestPositionFor(DataContext dataContext) {
    return JBPopupFactory.getInstance().guessBestPopupLocation(dataContext).getScreenPoint();
  }

  @Override
  public Point getLocationOnScreen() { return new Point(myLocation); }

  @Override
  public void setSize(Dimension size) { mySize = size == null ? null : new Dimension(size); }

  @Override
  public Dimension getSize() {
    if (mySize != null) return new Dimension(mySize);
    return myContent == null ? null : myContent.getPreferredSize();
  }

  @Override
  public void pack(boolean width, boolean height) {
    if (myContent == null) return;
    Dimension preferred = myContent.getPreferredSize();
    Dimension current = getSize();
    Dimension packed = new Dimension(width ? preferred.width : current.width, height ? preferred.height : current.height);
    if (myMinSize != null) packed = new Dimension(Math.max(packed.width, myMinSize.width), Math.max(packed.height, myMinSize.height));
    mySize = packed;
  }

  @Override
  public void moveToFitScreen() { }

  @Override
  public void closeOk(InputEvent e) {
    myOk = true;
    if (myOkHandler != null) myOkHandler.run();
    cancel(e);
  }

  @Override
  public void cancel() { cancel(null); }

  /** Closes the popup, unless its cancel callback says no: the listeners hear it, the final runnable runs, and the popup is disposed. */
  @Override
  public void cancel(InputEvent e) {
    if (myDisposed || myCanceling) return;
    if (myCancelCallback != null && Boolean.FALSE.equals(myCancelCallback.compute())) return;
    myCanceling = true;
    try {
      boolean wasVisible = myVisible;
      myVisible = false;
      StackingPopupDispatcher.getInstance().onPopupHidden(this);
      if (wasVisible) {
        for (JBPopupListener listener : myListeners) listener.onClosed(new LightweightWindowEvent(this, myOk));
      }
      Runnable finalRunnable = myFinalRunnable;
      myFinalRunnable = null;
      if (finalRunnable != null) finalRunnable.run();
      dispose();
    }
    finally {
      myCanceling = false;
    }
  }

  @Override
  public void dispose() {
    if (myDisposed) return;
    if (myVisible) cancel(null);
    myDisposed = true;
    myVisible = false;
  }
}
