// Stand-in for the IDE platform: told when file statuses change.
package com.intellij.openapi.vcs;

public interface FileStatusListener {
  default void fileStatusesChanged() { }
}
