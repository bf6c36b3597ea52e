// Stand-in for the IDE platform: the stack of popups that are shown, newest last.
package com.intellij.openapi.ui.popup;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.Service;
import java.util.ArrayList;
import java.util.List;

@Service
public final class StackingPopupDispatcher {
  private final List<JBPopup> stack = new ArrayList<>();

  public static StackingPopupDispatcher getInstance() { return ApplicationManager.getApplication().getService(StackingPopupDispatcher.class); }

  public synchronized void onPopupShown(JBPopup popup) {
    stack.remove(popup);
    stack.add(popup);
  }

  public synchronized void onPopupHidden(JBPopup popup) { stack.remove(popup); }

  /**
   * Any shown popup counts as focused in this stub.
   */
  public synchronized boolean isPopupFocused() { return !stack.isEmpty(); }

  public synchronized List<JBPopup> getPopups() { return new ArrayList<>(stack); }
}
