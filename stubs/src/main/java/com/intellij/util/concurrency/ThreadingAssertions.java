// Stand-in for the IDE platform: checks that code runs on the thread it must run on.
package com.intellij.util.concurrency;

import java.awt.EventQueue;

public final class ThreadingAssertions {
  private ThreadingAssertions() { }

  public static void assertEventDispatchThread() {
    if (!EventQueue.isDispatchThread()) throw new IllegalStateException("Access is allowed from the event dispatch thread only, not from " + Thread.currentThread().getName());
  }

  public static void assertBackgroundThread() {
    if (EventQueue.isDispatchThread()) throw new IllegalStateException("Access from the event dispatch thread is not allowed");
  }
}
