// Stand-in for the IDE platform: hears that the active execution target changed.
package com.intellij.execution;

@FunctionalInterface
public interface ExecutionTargetListener {
  void activeTargetChanged(ExecutionTarget newTarget);
}
