// Stand-in for the IDE platform: keeps what a popup around a component is set up with, and makes the popup.
package com.intellij.ui.popup;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.ActiveIcon;
import com.intellij.openapi.ui.popup.ComponentPopupBuilder;
import com.intellij.openapi.ui.popup.IconButton;
import com.intellij.openapi.ui.popup.JBPopup;
import com.intellij.openapi.ui.popup.JBPopupListener;
import com.intellij.openapi.ui.popup.MaskProvider;
import com.intellij.openapi.ui.popup.MouseChecker;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Pair;
import com.intellij.ui.ActiveComponent;
import com.intellij.util.BooleanFunction;
import com.intellij.util.Processor;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

public class ComponentPopupBuilderImpl implements ComponentPopupBuilder {
  private final JComponent myComponent;
  private final JComponent myPreferredFocusedComponent;
  private final List<JBPopupListener> myListeners = new ArrayList<>();
  private Project myProject;
  private String myTitle;
  private String myAdText;
  private boolean myResizable;
  private boolean myMovable;
  private boolean myFocusable = true;
  private boolean myRequestFocus;
  private boolean myModalContext = true;
  private boolean myCancelOnClickOutside = true;
  private boolean myCancelOnWindowDeactivation = true;
  private boolean myCancelKeyEnabled = true;
  private Computable<Boolean> myCancelCallback;
  private Runnable myOkHandler;
  private Dimension myMinSize;

  public ComponentPopupBuilderImpl(JComponent component, JComponent preferredFocusedComponent) {
    myComponent = component;
    myPreferredFocusedComponent = preferredFocusedComponent;
  }

  @Override
  public JBPopup createPopup() { return createPopup(AbstractPopup::new); }

  /** Makes the popup with the factory and sets it up with what this builder keeps. */
  public JBPopup createPopup(Supplier<? extends AbstractPopup> factory) {
    AbstractPopup popup = factory.get();
    popup.init(myProject, myComponent, myPreferredFocusedComponent, myTitle);
    popup.myAdText = myAdText;
    popup.myResizable = myResizable;
    popup.myMovable = myMovable;
    popup.myFocusable = myFocusable;
    popup.myRequestFocus = myRequestFocus;
    popup.myModalContext = myModalContext;
    popup.myCancelOnClickOutside = myCancelOnClickOutside;
    popup.myCancelOnWindowDeactivation = myCancelOnWindowDeactivation;
    popup.myCancelKeyEnabled = myCancelKeyEnabled;
    popup.myCancelCallback = myCancelCallback;
    popup.myOkHandler = myOkHandler;
    if (myMinSize != null) popup.setMinimumSize(myMinSize);
    for (JBPopupListener listener : myListeners) popup.addListener(listener);
    return popup;
  }

  @Override
  public ComponentPopupBuilder setTitle(String title) { myTitle = title; return this; }

  @Override
  public ComponentPopupBuilder setAdText(String text) { myAdText = text; return this; }

  @Override
  public ComponentPopupBuilder setResizable(boolean forceResizable) { myResizable = forceResizable; return this; }

  @Override
  public ComponentPopupBuilder setMovable(boolean forceMovable) { myMovable = forceMovable; return this; }

  @Override
  public ComponentPopupBuilder setFocusable(boolean focusable) { myFocusable = focusable; return this; }

  @Override
  public ComponentPopupBuilder setRequestFocus(boolean requestFocus) { myRequestFocus = requestFocus; return this; }

  @Override
  public ComponentPopupBuilder setModalContext(boolean modal) { myModalContext = modal; return this; }

  @Override
  public ComponentPopupBuilder setCancelOnClickOutside(boolean cancel) { myCancelOnClickOutside = cancel; return this; }

  /**
   * The argument is ignored, so a popup from this stub never closes when another window opens. The
   * platform's builder keeps this flag, and its popup cancels itself on that event.
   */
  @Override
  public ComponentPopupBuilder setCancelOnOtherWindowOpen(boolean cancelOnWindow) { return this; }

  @Override
  public ComponentPopupBuilder setCancelOnWindowDeactivation(boolean cancel) { myCancelOnWindowDeactivation = cancel; return this; }

  @Override
  public ComponentPopupBuilder setCancelCallback(Computable<Boolean> shouldProceed) { myCancelCallback = shouldProceed; return this; }

  @Override
  public ComponentPopupBuilder setCancelKeyEnabled(boolean enabled) { myCancelKeyEnabled = enabled; return this; }

  @Override
  public ComponentPopupBuilder setOkHandler(Runnable okHandler) { myOkHandler = okHandler; return this; }

  @Override
  public ComponentPopupBuilder setMinSize(Dimension minSize) { myMinSize = minSize; return this; }

  @Override
  public ComponentPopupBuilder addListener(JBPopupListener listener) { myListeners.add(listener); return this; }

  @Override
  public ComponentPopupBuilder setProject(Project project) { myProject = project; return this; }

  /**
   * The key and the location flag are dropped, so no size or position is saved or restored between
   * showings. The platform's builder keeps the key so the popup can remember its bounds under it.
   * Here only the project is taken, and only when none was set before.
   */
  @Override
  public ComponentPopupBuilder setDimensionServiceKey(Project project, String key, boolean useForXYLocation) {
    if (myProject == null) myProject = project;
    return this;
  }

  @Override
  public ComponentPopupBuilder setRequestFocusCondition(Project project, Condition<? super Project> condition) {
    myRequestFocus = condition.value(project);
    return this;
  }

  // The look and placement of a window that is never drawn: nothing here can observe these.

  @Override
  public ComponentPopupBuilder setCancelOnMouseOutCallback(MouseChecker shouldCancel) { return this; }

  @Override
  public ComponentPopupBuilder setSettingButtons(Component button) { return this; }

  @Override
  public ComponentPopupBuilder setCommandButton(ActiveComponent commandButton) { return this; }

  @Override
  public ComponentPopupBuilder setCancelButton(IconButton cancelButton) { return this; }

  @Override
  public ComponentPopupBuilder setCouldPin(Processor<? super JBPopup> callback) { return this; }

  @Override
  public ComponentPopupBuilder setStretchToOwnerWidth(boolean stretchToOwnerWidth) { return this; }

  @Override
  public ComponentPopupBuilder setStretchToOwnerHeight(boolean stretchToOwnerHeight) { return this; }

  /**
   * In this stub the handler and the keyboard actions in the next setter are dropped, so the popup
   * never calls them. The platform's builder installs both on the popup it makes.
   */
  @Override
  public ComponentPopupBuilder setKeyEventHandler(BooleanFunction<? super KeyEvent> handler) { return this; }

  @Override
  public ComponentPopupBuilder setKeyboardActions(List<? extends Pair<ActionListener, KeyStroke>> keyboardActions) { return this; }

  @Override
  public ComponentPopupBuilder setLocateByContent(boolean byContent) { return this; }

  @Override
  public ComponentPopupBuilder setLocateWithinScreenBounds(boolean within) { return this; }

  @Override
  public ComponentPopupBuilder setAdvertiser(JComponent advertiser) { return this; }

  @Override
  public ComponentPopupBuilder setShowBorder(boolean show) { return this; }

  @Override
  public ComponentPopupBuilder setShowShadow(boolean show) { return this; }

  @Override
  public ComponentPopupBuilder setFocusOwners(Component[] focusOwners) { return this; }

  /**
   * The object is dropped here, so the popup made by this stub carries no user data. The
   * platform's builder attaches it to the popup, where it can be looked up later by class.
   */
  @Override
  public ComponentPopupBuilder addUserData(Object object) { return this; }

  @Override
  public ComponentPopupBuilder setMayBeParent(boolean mayBeParent) { return this; }

  @Override
  public ComponentPopupBuilder setBelongsToGlobalPopupStack(boolean isInStack) { return this; }

  @Override
  public ComponentPopupBuilder setAlpha(float alpha) { return this; }

  @Override
  public ComponentPopupBuilder setNormalWindowLevel(boolean b) { return this; }

  @Override
  public ComponentPopupBuilder setHeaderAlwaysFocusable(boolean b) { return this; }

  @Override
  public ComponentPopupBuilder setMaskProvider(MaskProvider maskProvider) { return this; }

  @Override
  public ComponentPopupBuilder setTitleIcon(ActiveIcon icon) { return this; }
}
