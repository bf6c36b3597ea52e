// Stand-in for the IDE platform: puts values into a data sink.
package com.intellij.openapi.actionSystem;

@FunctionalInterface
public interface DataSnapshotProvider {
  void dataSnapshot(DataSink sink);
}
