// Stand-in for the IDE platform: thrown when indexes are needed but not ready.
package com.intellij.openapi.project;

public class IndexNotReadyException extends RuntimeException {
  public IndexNotReadyException() { }
}
