// Stand-in for the IDE platform: the tree of disposables, disposed children first, in reverse order of registration.
package com.intellij.openapi.util;

import com.intellij.openapi.Disposable;
import java.util.*;

public final class Disposer {
  private static final Map<Disposable, List<Disposable>> children = new IdentityHashMap<>();
  private static final Map<Disposable, Disposable> parents = new IdentityHashMap<>();
  private static final Set<Disposable> disposed = Collections.newSetFromMap(new WeakHashMap<>());

  private Disposer() { }

  public static Disposable newDisposable() { return newDisposable("newDisposable"); }

  public static Disposable newDisposable(String debugName) {
    return new Disposable() {
      @Override public void dispose() { }
      @Override public String toString() { return debugName; }
    };
  }

  public static Disposable newDisposable(Disposable parent) { return newDisposable(parent, "newDisposable"); }

  public static Disposable newDisposable(Disposable parent, String debugName) {
    Disposable d = newDisposable(debugName);
    register(parent, d);
    return d;
  }

  public static void register(Disposable parent, Disposable child) {
    if (!tryRegister(parent, child)) {
      throw new IncorrectOperationException("Sorry but parent: " + parent + " has already been disposed");
    }
  }

  /**
   * Unlike the platform, this stub lets a disposable be registered under itself.
   */
  public static synchronized boolean tryRegister(Disposable parent, Disposable child) {
    if (disposed.contains(parent)) return false;
    Disposable old = parents.remove(child);
    if (old != null) children.getOrDefault(old, new ArrayList<>()).remove(child);
    children.computeIfAbsent(parent, k -> new ArrayList<>()).add(child);
    parents.put(child, parent);
    return true;
  }

  public static synchronized boolean isDisposed(Disposable disposable) { return disposed.contains(disposable); }

  public static void dispose(Disposable disposable) {
    List<Disposable> toDispose;
    synchronized (Disposer.class) {
      if (!disposed.add(disposable)) return;
      toDispose = children.remove(disposable);
      Disposable parent = parents.remove(disposable);
      if (parent != null && children.containsKey(parent)) children.get(parent).remove(disposable);
    }
    if (disposable instanceof Disposable.Parent) ((Disposable.Parent)disposable).beforeTreeDispose();
    if (toDispose != null) {
      // Unlike the platform, which disposes the rest and rethrows afterwards, an exception from a
      // child here stops the loop, leaving later children and this disposable undisposed.
      for (int i = toDispose.size() - 1; i >= 0; i--) {
        synchronized (Disposer.class) { parents.remove(toDispose.get(i)); }
        dispose(toDispose.get(i));
      }
    }
    disposable.dispose();
  }
}
