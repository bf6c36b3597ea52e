// Stand-in for the IDE platform: a value that becomes available later, or an error.
package org.jetbrains.concurrency;

import java.util.function.Consumer;

public interface Promise<T> {
  Promise<T> onSuccess(Consumer<? super T> handler);

  Promise<T> onError(Consumer<? super Throwable> handler);

  /** Calls the handler once the promise is done: with its value, or with null on an error. */
  default Promise<T> onProcessed(Consumer<? super T> handler) {
    onSuccess(handler);
    onError(error -> handler.accept(null));
    return this;
  }
}
