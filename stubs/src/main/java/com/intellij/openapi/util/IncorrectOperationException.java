// Stand-in for the IDE platform: an operation that is not allowed in the current state.
package com.intellij.openapi.util;

public class IncorrectOperationException extends RuntimeException {
  public IncorrectOperationException(String message) { super(message); }
}
