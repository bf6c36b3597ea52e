// Stand-in for the IDE platform: runs requests after a delay on the event dispatch thread, until its parent is disposed.
package com.intellij.util;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.util.Disposer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class Alarm implements Disposable {
  private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(r -> {
    Thread t = new Thread(r, "Alarm timer");
    t.setDaemon(true);
    return t;
  });

  private final List<Future<?>> requests = new ArrayList<>();
  private volatile boolean disposed;

  public Alarm(Disposable parentDisposable) { Disposer.register(parentDisposable, this); }

  public boolean isDisposed() { return disposed; }

  public void addRequest(Runnable request, int delayMillis, ModalityState modalityState) {
    synchronized (requests) {
      if (disposed) return;
      requests.removeIf(Future::isDone);
      requests.add(TIMER.schedule(() -> ApplicationManager.getApplication().invokeLater(() -> {
        if (!disposed) request.run();
      }, modalityState), delayMillis, TimeUnit.MILLISECONDS));
    }
  }

  @Override
  public void dispose() {
    synchronized (requests) {
      disposed = true;
      requests.forEach(f -> f.cancel(false));
      requests.clear();
    }
  }
}
