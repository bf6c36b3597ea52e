// Stand-in for the IDE platform: read actions, run at once or (non-blocking) on an executor with their result handed to the UI thread.
package com.intellij.openapi.application;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.ThrowableComputable;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.util.ThrowableRunnable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

public final class ReadAction {
  private ReadAction() { }

  public static <E extends Throwable> void run(ThrowableRunnable<E> action) throws E {
    compute(() -> {
      action.run();
      return null;
    });
  }

  @SuppressWarnings("unchecked")
  public static <T, E extends Throwable> T compute(ThrowableComputable<T, E> action) throws E {
    Throwable[] failure = new Throwable[1];
    T result = ApplicationManager.getApplication().runReadAction((com.intellij.openapi.util.Computable<T>)() -> {
      try {
        return action.compute();
      }
      catch (Throwable t) {
        failure[0] = t;
        return null;
      }
    });
    if (failure[0] != null) throw (E)failure[0];
    return result;
  }

  public static <T> NonBlocking<T> nonBlocking(Callable<? extends T> computation) { return new NonBlocking<>(computation); }

  /** A read action run later on an executor; it is dropped when it expires first, or when a later one with the same coalescing keys is submitted. */
  public static final class NonBlocking<T> {
    private static final Map<List<Object>, CompletableFuture<?>> coalesced = new ConcurrentHashMap<>();
    private final Callable<? extends T> computation;
    private final List<BooleanSupplier> expirations = new ArrayList<>();
    private final List<Project> committedProjects = new ArrayList<>();
    private List<Object> coalesceKeys;
    private ModalityState uiModality;
    private Consumer<? super T> uiConsumer;

    private NonBlocking(Callable<? extends T> computation) { this.computation = computation; }

    public NonBlocking<T> withDocumentsCommitted(Project project) {
      committedProjects.add(project);
      return this;
    }

    public NonBlocking<T> expireWith(Disposable disposable) { return expireWhen(() -> Disposer.isDisposed(disposable)); }

    public NonBlocking<T> expireWhen(BooleanSupplier expired) {
      expirations.add(expired);
      return this;
    }

    /** Indexes are always ready here, so the action needs no waiting for smart mode. */
    public NonBlocking<T> inSmartMode(Project project) { return this; }

    public NonBlocking<T> coalesceBy(Object... keys) {
      coalesceKeys = Arrays.asList(keys);
      return this;
    }

    public NonBlocking<T> finishOnUiThread(ModalityState modality, Consumer<? super T> consumer) {
      uiModality = modality;
      uiConsumer = consumer;
      return this;
    }

    private boolean isExpired() { return expirations.stream().anyMatch(BooleanSupplier::getAsBoolean); }

    public CompletableFuture<T> submit(Executor executor) {
      CompletableFuture<T> result = new CompletableFuture<>();
      if (coalesceKeys != null) {
        CompletableFuture<?> previous = coalesced.put(coalesceKeys, result);
        if (previous != null) previous.cancel(false);
        result.whenComplete((r, e) -> coalesced.remove(coalesceKeys, result));
      }
      executor.execute(() -> {
        if (result.isDone() || isExpired()) {
          result.cancel(false);
          return;
        }
        committedProjects.forEach(project -> PsiDocumentManager.getInstance(project).commitAllDocuments());
        T value;
        try {
          value = compute(computation::call);
        }
        catch (Exception e) {
          result.completeExceptionally(e);
          return;
        }
        if (uiConsumer == null) {
          result.complete(value);
          return;
        }
        ApplicationManager.getApplication().invokeLater(() -> {
          if (result.isDone() || isExpired()) {
            result.cancel(false);
            return;
          }
          uiConsumer.accept(value);
          result.complete(value);
        }, uiModality);
      });
      return result;
    }
  }
}
