// Stand-in for the IDE platform: the debugger side of a debug session, with the process it debugs.
package com.intellij.xdebugger;

import com.intellij.execution.impl.ConsoleViewImpl;
import com.intellij.execution.process.NopProcessHandler;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.ui.ExecutionConsole;
import com.intellij.xdebugger.frame.XValueMarkerProvider;

public abstract class XDebugProcess {
  private final XDebugSession session;
  private ProcessHandler processHandler;

  protected XDebugProcess(XDebugSession session) { this.session = session; }

  public final XDebugSession getSession() { return session; }

  /** A handler with no process behind it unless the debugger has one. */
  public synchronized ProcessHandler getProcessHandler() {
    if (processHandler == null) processHandler = new NopProcessHandler();
    return processHandler;
  }

  public ExecutionConsole createConsole() { return new ConsoleViewImpl(session.getProject(), true); }

  /** Null when values of this debugger cannot be marked. */
  public XValueMarkerProvider<?, ?> createValueMarkerProvider() { return null; }
}
