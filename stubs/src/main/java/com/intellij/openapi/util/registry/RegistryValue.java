// Stand-in for the IDE platform: one registry value; listeners hear of changes.
package com.intellij.openapi.util.registry;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RegistryValue {
  private final String key;
  private final String defaultValue;
  private volatile String value;
  private final List<RegistryValueListener> listeners = new CopyOnWriteArrayList<>();

  RegistryValue(String key, String defaultValue) {
    this.key = key;
    this.defaultValue = defaultValue;
  }

  public String getKey() { return key; }

  /** The value set, else the declared default; null when neither exists. */
  String getValue() { return value != null ? value : defaultValue; }

  public String asString() {
    String v = getValue();
    return v == null ? "" : v;
  }

  public boolean asBoolean() { return Boolean.parseBoolean(getValue()); }

  public int asInteger() {
    String v = getValue();
    return v == null || v.isBlank() ? 0 : Integer.parseInt(v.trim());
  }

  public double asDouble() {
    String v = getValue();
    return v == null || v.isBlank() ? 0 : Double.parseDouble(v.trim());
  }

  public boolean isChangedFromDefault() { return value != null && !value.equals(defaultValue); }

  public void setValue(String newValue) {
    for (RegistryValueListener l : listeners) l.beforeValueChanged(this);
    value = newValue;
    for (RegistryValueListener l : listeners) l.afterValueChanged(this);
  }

  public void setValue(boolean newValue) { setValue(Boolean.toString(newValue)); }

  public void setValue(int newValue) { setValue(Integer.toString(newValue)); }

  public void resetToDefault() { setValue((String)null); }

  public void addListener(RegistryValueListener listener, Disposable parentDisposable) {
    listeners.add(listener);
    Disposer.register(parentDisposable, () -> listeners.remove(listener));
  }

  /** The listener stays until the scope ends. */
  public void addListener(RegistryValueListener listener, kotlinx.coroutines.CoroutineScope scope) {
    listeners.add(listener);
    kotlinx.coroutines.JobKt.getJob(scope.getCoroutineContext()).invokeOnCompletion(cause -> {
      listeners.remove(listener);
      return kotlin.Unit.INSTANCE;
    });
  }

  @Override
  public String toString() { return key + "=" + asString(); }
}
