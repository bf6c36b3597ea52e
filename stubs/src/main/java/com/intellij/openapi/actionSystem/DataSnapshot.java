// Stand-in for the IDE platform: read access to data already collected.
package com.intellij.openapi.actionSystem;

public interface DataSnapshot {
  <T> T get(DataKey<T> key);
}
