// Stand-in for the IDE platform: a data sink that keeps what was put into it, first value wins.
package com.intellij.openapi.actionSystem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

final class DataSinkImpl implements DataSink {
  private static final Object NULL = new Object();
  private final Map<String, Object> values = new LinkedHashMap<>();
  private final List<DataProvider> providers = new ArrayList<>();

  @Override
  public <T> void set(DataKey<T> key, T data) { values.putIfAbsent(key.getName(), data == null ? NULL : data); }

  @Override
  public <T> void lazy(DataKey<T> key, Supplier<? extends T> data) { values.putIfAbsent(key.getName(), data); }

  @Override
  public <T> void lazyNull(DataKey<T> key) { values.putIfAbsent(key.getName(), NULL); }

  void addProvider(DataProvider provider) { providers.add(provider); }

  boolean has(String dataId) { return values.containsKey(dataId); }

  Object get(String dataId) {
    Object value = values.get(dataId);
    if (value instanceof Supplier) {
      value = ((Supplier<?>)value).get();
      values.put(dataId, value == null ? NULL : value);
    }
    if (value != null) return value == NULL ? null : value;
    for (DataProvider provider : providers) {
      Object data = provider.getData(dataId);
      if (data != null) return data;
    }
    return null;
  }
}
