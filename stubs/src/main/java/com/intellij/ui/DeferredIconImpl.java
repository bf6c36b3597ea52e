// Stand-in for the IDE platform: a deferred icon computed once from its parameter on a pooled thread; the result is published on DeferredIconListener.TOPIC.
package com.intellij.ui;

import com.intellij.openapi.application.ApplicationManager;
import java.awt.Component;
import java.awt.Graphics;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import javax.swing.Icon;

public final class DeferredIconImpl<T> implements DeferredIcon {
  private static final AtomicLong nextId = new AtomicLong();

  private final long uniqueId = nextId.incrementAndGet();
  private final Icon baseIcon;
  private final T param;
  private final Function<? super T, ? extends Icon> evaluator;
  private final AtomicBoolean started = new AtomicBoolean();
  private volatile Icon result;

  public DeferredIconImpl(Icon baseIcon, T param, Function<? super T, ? extends Icon> evaluator) {
    this.baseIcon = baseIcon;
    this.param = param;
    this.evaluator = evaluator;
  }

  public long getUniqueId() { return uniqueId; }

  @Override
  public Icon getBaseIcon() { return baseIcon; }

  @Override
  public boolean isDone() { return result != null; }

  @Override
  public Icon retrieveIcon() { return result != null ? result : baseIcon; }

  /** Starts the computation, once. */
  public void triggerEvaluation() {
    if (!started.compareAndSet(false, true)) return;
    ApplicationManager.getApplication().executeOnPooledThread(() -> {
      Icon computed = evaluator.apply(param);
      result = computed != null ? computed : baseIcon;
      ApplicationManager.getApplication().getMessageBus().syncPublisher(DeferredIconListener.TOPIC).evaluated(this, result);
    });
  }

  /**
   * Painting does not start the computation in this stub, whereas the platform schedules it when a
   * pending icon is painted; only triggerEvaluation starts it here.
   */
  @Override
  public void paintIcon(Component c, Graphics g, int x, int y) { retrieveIcon().paintIcon(c, g, x, y); }

  @Override
  public int getIconWidth() { return retrieveIcon().getIconWidth(); }

  @Override
  public int getIconHeight() { return retrieveIcon().getIconHeight(); }
}
