// Stand-in for the IDE platform: the captured output and exit code of a finished process.
package com.intellij.execution.process;

import java.util.List;

public class ProcessOutput {
  private final String stdout;
  private final int exitCode;

  public ProcessOutput(String stdout, int exitCode) {
    this.stdout = stdout;
    this.exitCode = exitCode;
  }

  public String getStdout() { return stdout; }

  public List<String> getStdoutLines() { return stdout.lines().toList(); }

  /** -1 when the process was killed because it ran out of time. */
  public int getExitCode() { return exitCode; }
}
