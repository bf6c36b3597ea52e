// Stand-in for the IDE platform: lets a test answer the message boxes the host shows; none is answered until a test sets one.
package com.intellij.openapi.ui;

public final class TestDialogManager {
  /**
   * Starts null, not TestDialog.DEFAULT.
   */
  private static volatile TestDialog testDialog;

  private TestDialogManager() { }

  public static TestDialog setTestDialog(TestDialog newValue) {
    TestDialog old = testDialog;
    testDialog = newValue;
    return old;
  }

  public static TestDialog getTestImplementation() { return testDialog; }
}
