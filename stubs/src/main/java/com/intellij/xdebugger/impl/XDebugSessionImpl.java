// Stand-in for the IDE platform: a debug session: suspends and resumes on the debugger's word and tells its listeners.
package com.intellij.xdebugger.impl;

import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.ui.ExecutionConsole;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.xdebugger.XDebugProcess;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.XDebugSessionListener;
import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.frame.XExecutionStack;
import com.intellij.xdebugger.frame.XStackFrame;
import com.intellij.xdebugger.frame.XSuspendContext;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Unlike the platform session, resume only clears the suspend context and tells listeners, while
 * the platform also asks the debug process to resume. Stop destroys the process and calls
 * sessionStopped on every listener at once, instead of waiting for the process to end.
 */
public class XDebugSessionImpl implements XDebugSession {
  private final Project project;
  private final ExecutionEnvironment environment;
  private final List<XDebugSessionListener> listeners = new CopyOnWriteArrayList<>();
  private XDebugProcess debugProcess;
  private ExecutionConsole consoleView;
  private RunContentDescriptor mockRunContentDescriptor;
  private volatile XSuspendContext suspendContext;
  private volatile boolean stopped;

  public XDebugSessionImpl(Project project, ExecutionEnvironment environment) {
    this.project = project;
    this.environment = environment;
  }

  public void init(XDebugProcess process) { debugProcess = process; }

  @Override
  public Project getProject() { return project; }

  /** Null for sessions not started from a run configuration. */
  public ExecutionEnvironment getExecutionEnvironment() { return environment; }

  @Override
  public RunProfile getRunProfile() {
    RunnerAndConfigurationSettings settings = environment == null ? null : environment.getRunnerAndConfigurationSettings();
    return settings == null ? null : settings.getConfiguration();
  }

  @Override
  public XDebugProcess getDebugProcess() { return debugProcess; }

  /** The console the debug process made, created on first request. */
  public synchronized ExecutionConsole getConsoleView() {
    if (consoleView == null) consoleView = debugProcess.createConsole();
    return consoleView;
  }

  public synchronized RunContentDescriptor getMockRunContentDescriptor() {
    if (mockRunContentDescriptor == null) {
      mockRunContentDescriptor = new RunContentDescriptor(getConsoleView(), debugProcess.getProcessHandler());
    }
    return mockRunContentDescriptor;
  }

  /** Null until getMockRunContentDescriptor was called. */
  public synchronized RunContentDescriptor getMockRunContentDescriptorIfInitialized() { return mockRunContentDescriptor; }

  @Override
  public XSuspendContext getSuspendContext() { return suspendContext; }

  @Override
  public XSourcePosition getCurrentPosition() {
    XSuspendContext context = suspendContext;
    XExecutionStack stack = context == null ? null : context.getActiveExecutionStack();
    XStackFrame frame = stack == null ? null : stack.getTopFrame();
    return frame == null ? null : frame.getSourcePosition();
  }

  @Override
  public void addSessionListener(XDebugSessionListener listener) { listeners.add(listener); }

  @Override
  public void positionReached(XSuspendContext context) {
    suspendContext = context;
    for (XDebugSessionListener listener : listeners) listener.sessionPaused();
  }

  @Override
  public void resume() {
    suspendContext = null;
    for (XDebugSessionListener listener : listeners) listener.sessionResumed();
  }

  /** Destroys the debugged process and ends the session. */
  @Override
  public void stop() {
    synchronized (this) {
      if (stopped) return;
      stopped = true;
    }
    suspendContext = null;
    debugProcess.getProcessHandler().destroyProcess();
    for (XDebugSessionListener listener : listeners) listener.sessionStopped();
  }
}
