// Stand-in for the IDE platform: an intention action that wraps another.
package com.intellij.codeInsight.intention;

public interface IntentionActionDelegate {
  IntentionAction getDelegate();

  /** The innermost wrapped action. */
  static IntentionAction unwrap(IntentionAction action) {
    IntentionAction result = action;
    while (result instanceof IntentionActionDelegate delegate) result = delegate.getDelegate();
    return result;
  }
}
