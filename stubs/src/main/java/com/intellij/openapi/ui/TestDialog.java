// Stand-in for the IDE platform: the answer a test gives to message boxes in place of the host's user.
package com.intellij.openapi.ui;

@FunctionalInterface
public interface TestDialog {
  /** The index of the chosen option. */
  int show(String message);
}
