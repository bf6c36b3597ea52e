// Stand-in for the IDE platform: a component that contributes to the data context.
package com.intellij.openapi.actionSystem;

@FunctionalInterface
public interface UiDataProvider {
  void uiDataSnapshot(DataSink sink);
}
