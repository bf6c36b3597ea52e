// Stand-in for the IDE platform: focus requests, on top of the AWT focus manager.
package com.intellij.openapi.wm;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.ActionCallback;
import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import javax.swing.SwingUtilities;

@Service
public final class IdeFocusManager {
  public static IdeFocusManager getGlobalInstance() { return ApplicationManager.getApplication().getService(IdeFocusManager.class); }

  /**
   * The project is ignored here; the platform gives each open project its own focus manager.
   */
  public static IdeFocusManager getInstance(Project project) { return getGlobalInstance(); }

  public ActionCallback requestFocus(Component component, boolean forced) {
    return component.requestFocusInWindow() ? ActionCallback.DONE : ActionCallback.REJECTED;
  }

  public ActionCallback requestDefaultFocus(boolean forced) {
    Component owner = getFocusOwner();
    return owner != null ? requestFocus(owner, forced) : ActionCallback.REJECTED;
  }

  public Component getFocusOwner() { return KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner(); }

  public Window getLastFocusedIdeWindow() { return KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow(); }

  /** Runs when pending focus changes are done: on the event thread, after the events queued now. */
  public void doWhenFocusSettlesDown(Runnable runnable) { SwingUtilities.invokeLater(runnable); }
}
