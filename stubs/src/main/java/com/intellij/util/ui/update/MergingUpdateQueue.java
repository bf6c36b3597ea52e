// Stand-in for the IDE platform: runs queued updates after a pause, merging equal and eaten ones.
package com.intellij.util.ui.update;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Unlike the platform queue, modalityStateComponent and activationComponent are ignored. Updates
 * also always run on the Swing timer's event dispatch thread, even with executeInDispatchThread
 * false, where the platform queue runs them on a pooled thread.
 */
public class MergingUpdateQueue implements Disposable {
  private final String name;
  private final boolean executeInDispatchThread;
  private final List<Update> pending = new ArrayList<>();
  private final Timer timer;
  private boolean active;
  private boolean disposed;

  public MergingUpdateQueue(String name, int mergingTimeSpan, boolean isActive, JComponent modalityStateComponent, Disposable parent,
                            JComponent activationComponent, boolean executeInDispatchThread) {
    this.name = name;
    this.active = isActive;
    this.executeInDispatchThread = executeInDispatchThread;
    this.timer = new Timer(mergingTimeSpan, e -> flushLater());
    timer.setRepeats(false);
    if (parent != null) Disposer.register(parent, this);
  }

  public void queue(Update update) {
    synchronized (pending) {
      if (disposed) return;
      for (Update existing : pending) {
        if (existing.canEat(update)) return;
      }
      pending.removeIf(existing -> existing.equals(update) || update.canEat(existing));
      pending.add(update);
    }
    if (active) timer.restart();
  }

  private void flushLater() {
    if (executeInDispatchThread && !SwingUtilities.isEventDispatchThread()) SwingUtilities.invokeLater(this::flush);
    else flush();
  }

  /** Runs the pending updates now. */
  public void flush() {
    List<Update> toRun;
    synchronized (pending) {
      toRun = new ArrayList<>(pending);
      pending.clear();
    }
    for (Update update : toRun) {
      if (!update.isExpired()) update.run();
    }
  }

  public void activate() {
    active = true;
    synchronized (pending) { if (!pending.isEmpty()) timer.restart(); }
  }

  public void suspend() { active = false; }

  @Override
  public void dispose() {
    synchronized (pending) {
      disposed = true;
      pending.clear();
    }
    timer.stop();
  }

  @Override
  public String toString() { return name; }
}
