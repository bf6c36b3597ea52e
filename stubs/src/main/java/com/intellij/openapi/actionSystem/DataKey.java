// Stand-in for the IDE platform: a typed name for a value in a data context.
package com.intellij.openapi.actionSystem;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public final class DataKey<T> {
  private static final ConcurrentMap<String, DataKey<?>> KEYS = new ConcurrentHashMap<>();
  private final String name;

  private DataKey(String name) { this.name = name; }

  @SuppressWarnings("unchecked")
  public static <T> DataKey<T> create(String name) { return (DataKey<T>)KEYS.computeIfAbsent(name, DataKey::new); }

  public String getName() { return name; }

  public boolean is(String dataId) { return name.equals(dataId); }

  public T getData(DataContext dataContext) { return dataContext.getData(this); }

  /** Asks the component (or its parents) through its data providers. */
  public T getData(java.awt.Component component) { return getData(com.intellij.ide.DataManager.getInstance().getDataContext(component)); }

  @Override
  public String toString() { return name; }
}
