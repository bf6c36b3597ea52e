// Stand-in for the IDE platform: a run that cannot be started.
package com.intellij.execution;

public class CantRunException extends Exception {
  public CantRunException(String message) { super(message); }

  public CantRunException(String message, Throwable cause) { super(message, cause); }
}
