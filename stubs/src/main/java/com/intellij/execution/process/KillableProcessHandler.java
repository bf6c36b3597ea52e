// Stand-in for the IDE platform: a handler of a process started from a command line, which it can kill.
package com.intellij.execution.process;

import com.intellij.execution.CantRunException;
import com.intellij.execution.configurations.GeneralCommandLine;

public class KillableProcessHandler extends BaseProcessHandler<Process> {
  public KillableProcessHandler(GeneralCommandLine commandLine) throws CantRunException {
    super(commandLine.createProcess(), commandLine.getCommandLineString());
  }

  /** Kills the process and everything it started, at once. */
  public void killProcess() {
    myProcess.descendants().forEach(ProcessHandle::destroyForcibly);
    myProcess.destroyForcibly();
  }
}
