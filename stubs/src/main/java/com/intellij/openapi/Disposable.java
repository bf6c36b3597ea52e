// Stand-in for the IDE platform: an object that frees its resources when disposed.
package com.intellij.openapi;

public interface Disposable {
  void dispose();

  interface Parent extends Disposable {
    void beforeTreeDispose();
  }
}
