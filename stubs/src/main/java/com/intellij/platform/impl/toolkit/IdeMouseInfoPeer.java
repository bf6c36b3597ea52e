// Stand-in for the IDE platform: where the (client's) mouse pointer is, from the mouse events dispatched to windows.
package com.intellij.platform.impl.toolkit;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.MouseEvent;
import javax.swing.SwingUtilities;

public final class IdeMouseInfoPeer {
  public static final IdeMouseInfoPeer INSTANCE = new IdeMouseInfoPeer();

  private volatile Component componentUnderCursor;

  private IdeMouseInfoPeer() { }

  /** The deepest component of [window] under the event's point; none once the pointer left the window. */
  public void processMouseEvent(MouseEvent event, Window window) {
    componentUnderCursor = event.getID() == MouseEvent.MOUSE_EXITED ? null : SwingUtilities.getDeepestComponentAt(window, event.getX(), event.getY());
  }

  public static Component getComponentUnderCursor() { return INSTANCE.componentUnderCursor; }
}
