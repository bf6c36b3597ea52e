// Stand-in for the IDE platform: an action whose client and host halves share an id.
package com.intellij.openapi.actionSystem.remoting;

public interface ActionWithMergeId {
  String getMergeId();
}
