// Stand-in for the IDE platform: a read action computed on a pool thread, whose result is handed on on the EDT unless it
// expired meanwhile. Documents are always committed and the index is never dumb here, so those waits pass at once.
package com.intellij.openapi.application;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import org.jetbrains.concurrency.AsyncPromise;
import org.jetbrains.concurrency.Promise;

public final class NonBlockingReadAction<T> {
  private static final Map<List<Object>, NonBlockingReadAction<?>> latestByKey = new ConcurrentHashMap<>();

  private final Callable<? extends T> task;
  private final List<BooleanSupplier> expireConditions = new CopyOnWriteArrayList<>();
  private List<Object> coalesceKey;
  private ModalityState finishModality;
  private Consumer<? super T> finishAction;

  NonBlockingReadAction(Callable<? extends T> task) { this.task = task; }

  public NonBlockingReadAction<T> expireWith(Disposable parent) {
    expireConditions.add(() -> Disposer.isDisposed(parent));
    return this;
  }

  public NonBlockingReadAction<T> expireWhen(BooleanSupplier condition) {
    expireConditions.add(condition);
    return this;
  }

  public NonBlockingReadAction<T> withDocumentsCommitted(Project project) { return this; }

  public NonBlockingReadAction<T> inSmartMode(Project project) { return this; }

  /** A later action submitted with equal keys makes this one expire. */
  public NonBlockingReadAction<T> coalesceBy(Object... equality) {
    coalesceKey = Arrays.asList(equality);
    return this;
  }

  public NonBlockingReadAction<T> finishOnUiThread(ModalityState modality, Consumer<? super T> action) {
    finishModality = modality;
    finishAction = action;
    return this;
  }

  private boolean isExpired() {
    if (coalesceKey != null && latestByKey.get(coalesceKey) != this) return true;
    for (BooleanSupplier condition : expireConditions) {
      if (condition.getAsBoolean()) return true;
    }
    return false;
  }

  public Promise<T> submit(Executor executor) {
    AsyncPromise<T> promise = new AsyncPromise<>();
    if (coalesceKey != null) latestByKey.put(coalesceKey, this);
    executor.execute(() -> {
      try {
        if (isExpired()) throw new CancellationException();
        // The task runs once under a plain read action; unlike the platform, a write action that
        // starts meanwhile neither cancels nor restarts it.
        T result = ApplicationManager.getApplication().runReadAction(() -> {
          try {
            return task.call();
          }
          catch (Exception e) {
            throw e instanceof RuntimeException ? (RuntimeException)e : new RuntimeException(e);
          }
        });
        if (finishAction == null) {
          promise.setResult(result);
          return;
        }
        ApplicationManager.getApplication().invokeLater(() -> {
          if (isExpired()) {
            promise.setError(new CancellationException());
            return;
          }
          finishAction.accept(result);
          promise.setResult(result);
        }, finishModality);
      }
      catch (Throwable t) {
        promise.setError(t);
      }
    });
    return promise;
  }
}
