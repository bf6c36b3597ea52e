// Stand-in for the IDE platform: promises that are already done.
package org.jetbrains.concurrency;

public final class Promises {
  private Promises() { }

  public static <T> Promise<T> resolvedPromise() { return resolvedPromise(null); }

  public static <T> Promise<T> resolvedPromise(T value) {
    AsyncPromise<T> promise = new AsyncPromise<>();
    promise.setResult(value);
    return promise;
  }
}
