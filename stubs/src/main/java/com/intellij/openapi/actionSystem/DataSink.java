// Stand-in for the IDE platform: receives the values a provider puts into a data context.
package com.intellij.openapi.actionSystem;

import java.util.function.Supplier;

public interface DataSink {
  <T> void set(DataKey<T> key, T data);

  /** The value is computed when it is first asked for. */
  <T> void lazy(DataKey<T> key, Supplier<? extends T> data);

  /** Marks the key as answered with null, so that later providers are not asked. */
  <T> void lazyNull(DataKey<T> key);

  /** Lets the provider (a UiDataProvider or a DataProvider, else nothing) fill the sink. */
  static void uiDataSnapshot(DataSink sink, Object provider) {
    if (provider instanceof UiDataProvider) ((UiDataProvider)provider).uiDataSnapshot(sink);
    else if (provider instanceof DataProvider) {
      DataProvider p = (DataProvider)provider;
      if (sink instanceof DataSinkImpl) ((DataSinkImpl)sink).addProvider(p);
    }
  }
}
