// Stand-in for the IDE platform: the progress of a task, which can be cancelled.
package com.intellij.openapi.progress;

public interface ProgressIndicator {
  String getText();

  void setText(String text);

  void cancel();

  boolean isCanceled();

  /** Throws when the task was cancelled. */
  void checkCanceled();
}
