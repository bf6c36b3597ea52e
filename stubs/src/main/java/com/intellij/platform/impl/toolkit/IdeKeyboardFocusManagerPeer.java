// Stand-in for the IDE platform: the toolkit's record of the focused window and focus owner, and focus delivery by focus events.
package com.intellij.platform.impl.toolkit;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.FocusEvent;
import sun.awt.KeyboardFocusManagerPeerImpl;

public final class IdeKeyboardFocusManagerPeer extends KeyboardFocusManagerPeerImpl {
  private volatile Window currentFocusedWindow;
  private volatile Component currentFocusOwner;

  @Override
  public Window getCurrentFocusedWindow() { return currentFocusedWindow; }

  public void setCurrentFocusedWindow(Window window) { currentFocusedWindow = window; }

  @Override
  public Component getCurrentFocusOwner() { return currentFocusOwner; }

  @Override
  public void setCurrentFocusOwner(Component component) { currentFocusOwner = component; }

  /** Moves focus from [currentOwner] to [lightweightChild] of [window]: the owner is recorded and both are told by focus events. */
  public static boolean deliverFocus(Component currentOwner, Component lightweightChild, Window window, boolean temporary,
                                     boolean focusedWindowChangeAllowed, long time, FocusEvent.Cause cause) {
    if (lightweightChild == null) return false;
    IdeKeyboardFocusManagerPeer peer = IdeToolkit.getInstance().getKeyboardFocusManagerPeer();
    if (!focusedWindowChangeAllowed && peer.currentFocusedWindow != null && peer.currentFocusedWindow != window) return false;
    peer.currentFocusedWindow = window;
    peer.currentFocusOwner = lightweightChild;
    var queue = Toolkit.getDefaultToolkit().getSystemEventQueue();
    if (currentOwner != null && currentOwner != lightweightChild) {
      queue.postEvent(new FocusEvent(currentOwner, FocusEvent.FOCUS_LOST, temporary, lightweightChild, cause));
    }
    queue.postEvent(new FocusEvent(lightweightChild, FocusEvent.FOCUS_GAINED, temporary, currentOwner, cause));
    return true;
  }
}
