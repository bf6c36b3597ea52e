// Stand-in for the IDE platform: a set of named values around an action.
package com.intellij.openapi.actionSystem;

public interface DataContext {
  DataContext EMPTY_CONTEXT = new DataContext() {
    @Override
    public Object getData(String dataId) { return null; }
  };

  Object getData(String dataId);

  @SuppressWarnings("unchecked")
  default <T> T getData(DataKey<T> key) { return (T)getData(key.getName()); }
}
