// Stand-in for the IDE platform: lets the user mark debugger values of one class with a label.
package com.intellij.xdebugger.frame;

import org.jetbrains.concurrency.Promise;
import org.jetbrains.concurrency.Promises;

public abstract class XValueMarkerProvider<V extends XValue, M> {
  private final Class<V> valueClass;

  protected XValueMarkerProvider(Class<V> valueClass) { this.valueClass = valueClass; }

  public Class<V> getValueClass() { return valueClass; }

  public abstract boolean canMark(V value);

  /** The mark of a marked value, else null. */
  public abstract M getMarker(V value);

  public abstract M markValue(V value);

  public abstract void unmarkValue(V value, M marker);

  public Promise<M> markValueAsync(V value) { return Promises.resolvedPromise(markValue(value)); }

  /** marker is what getMarker gave for the value. */
  @SuppressWarnings("unchecked")
  public Promise<Object> unmarkValueAsync(V value, Object marker) {
    unmarkValue(value, (M)marker);
    return Promises.resolvedPromise();
  }
}
