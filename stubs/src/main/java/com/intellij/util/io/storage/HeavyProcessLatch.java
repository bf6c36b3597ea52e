// Stand-in for the IDE platform: tells who asks whether a heavy process (indexing, a big write) is running now.
package com.intellij.util.io.storage;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class HeavyProcessLatch {
  public static final HeavyProcessLatch INSTANCE = new HeavyProcessLatch();

  public enum Type { Indexing, Syncing, Processing }

  public interface Operation {
    Type getType();

    String getDisplayName();
  }

  public interface HeavyProcessListener {
    default void processStarted(Operation op) { }

    default void processFinished(Operation op) { }
  }

  private final List<Operation> running = new CopyOnWriteArrayList<>();
  private final List<HeavyProcessListener> listeners = new CopyOnWriteArrayList<>();

  private HeavyProcessLatch() { }

  public void addListener(Disposable parentDisposable, HeavyProcessListener listener) {
    listeners.add(listener);
    Disposer.register(parentDisposable, () -> listeners.remove(listener));
  }

  /** The first heavy process still running, or null. */
  public Operation getRunningOperation() { return running.isEmpty() ? null : running.get(0); }

  /** Runs [task] as a heavy process of the given type. */
  public void performOperation(Type type, String displayName, Runnable task) {
    Operation op = new Operation() {
      @Override
      public Type getType() { return type; }

      @Override
      public String getDisplayName() { return displayName; }
    };
    running.add(op);
    for (HeavyProcessListener listener : listeners) listener.processStarted(op);
    try {
      task.run();
    }
    finally {
      running.remove(op);
      for (HeavyProcessListener listener : listeners) listener.processFinished(op);
    }
  }
}
