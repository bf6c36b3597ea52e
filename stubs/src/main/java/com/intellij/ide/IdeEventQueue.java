// Stand-in for the IDE platform: the IDE's event queue: dispatches events to their components now, flushes pending events.
package com.intellij.ide;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.ActiveEvent;

public final class IdeEventQueue {
  private static final IdeEventQueue INSTANCE = new IdeEventQueue();

  public static IdeEventQueue getInstance() { return INSTANCE; }

  public void dispatchEvent(AWTEvent event) {
    Object source = event.getSource();
    if (source instanceof Component) ((Component)source).dispatchEvent(event);
    else if (event instanceof ActiveEvent) ((ActiveEvent)event).dispatch();
  }

  /** Runs the events already queued (on the event thread only). */
  public void flushQueue() {
    if (!EventQueue.isDispatchThread()) return;
    EventQueue queue = Toolkit.getDefaultToolkit().getSystemEventQueue();
    try {
      while (queue.peekEvent() != null) dispatchEvent(queue.getNextEvent());
    }
    catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }
}
