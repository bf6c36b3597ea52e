// Stand-in for the IDE platform: marks exceptions that steer control flow and must not be logged.
package com.intellij.openapi.diagnostic;

public interface ControlFlowException { }
