// Stand-in for the IDE platform: a place a run configuration can run on.
package com.intellij.execution;

public abstract class ExecutionTarget {
  public abstract String getId();

  public abstract String getDisplayName();

  public boolean isExternallyManaged() { return false; }

  @Override
  public String toString() { return getId(); }
}
