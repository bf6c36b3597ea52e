// Stand-in for the IDE platform: the outcome of an asynchronous action, done or rejected once.
package com.intellij.openapi.util;

public class ActionCallback {
  public static final ActionCallback DONE = new ActionCallback().setDone();
  public static final ActionCallback REJECTED = new ActionCallback().setRejected();

  private volatile Boolean done;

  public synchronized ActionCallback setDone() {
    if (done == null) done = true;
    return this;
  }

  public synchronized ActionCallback setRejected() {
    if (done == null) done = false;
    return this;
  }

  /** Rejects the callback; the reason is only for the log. */
  public ActionCallback reject(String error) { return setRejected(); }

  public boolean isDone() { return Boolean.TRUE.equals(done); }

  public boolean isRejected() { return Boolean.FALSE.equals(done); }
}
