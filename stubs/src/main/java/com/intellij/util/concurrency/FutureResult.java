// Stand-in for the IDE platform: a result that one thread sets and others wait for.
package com.intellij.util.concurrency;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class FutureResult<T> implements Future<T> {
  private final CompletableFuture<T> value = new CompletableFuture<>();

  public void set(T result) { value.complete(result); }

  @Override public boolean cancel(boolean mayInterruptIfRunning) { return value.cancel(mayInterruptIfRunning); }
  @Override public boolean isCancelled() { return value.isCancelled(); }
  @Override public boolean isDone() { return value.isDone(); }
  @Override public T get() throws InterruptedException, ExecutionException { return value.get(); }
  @Override public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException { return value.get(timeout, unit); }
}
