// Stand-in for the IDE platform: checks of the thread the code runs on; a wrong thread is an error thrown at the caller.
package com.intellij.util.concurrency;

import java.awt.EventQueue;

public final class ThreadingAssertions {
  private ThreadingAssertions() { }

  public static void assertEventDispatchThread() {
    if (!EventQueue.isDispatchThread()) throw new IllegalStateException("Access is allowed from the event dispatch thread only; current thread: " + Thread.currentThread().getName());
  }

  public static void assertBackgroundThread() {
    if (EventQueue.isDispatchThread()) throw new IllegalStateException("Access from the event dispatch thread is not allowed");
  }
}
