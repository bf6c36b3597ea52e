// Stand-in for the IDE platform: the action a question hint offers, such as an import; true if it did something.
package com.intellij.codeInsight.hint;

public interface QuestionAction {
  boolean execute();

  /** A pending question is replaced only by one of the same or a higher priority. */
  default int getPriority() { return 0; }
}
