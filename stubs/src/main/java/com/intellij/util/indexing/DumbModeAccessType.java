// Stand-in for the IDE platform: which index data code may read while indexing runs.
package com.intellij.util.indexing;

public enum DumbModeAccessType {
  RELIABLE_DATA_ONLY,
  RAW_INDEX_DATA_ACCEPTABLE;

  /** Runs the action with index access of this kind allowed; the index is never dumb here. */
  public void ignoreDumbMode(Runnable runnable) {
    runnable.run();
  }
}
