// Stand-in for the IDE platform: the debug sessions of a project, the current one, and the breakpoints; tells TOPIC.
package com.intellij.xdebugger;

import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.project.Project;
import com.intellij.util.messages.Topic;
import com.intellij.xdebugger.breakpoints.XBreakpointManager;
import com.intellij.xdebugger.impl.XDebugSessionImpl;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Unlike the platform manager, startSession declares no ExecutionException, so a starter cannot
 * report a failed start with one.
 */
@Service(Service.Level.PROJECT)
public final class XDebuggerManager {
  public static final Topic<XDebuggerManagerListener> TOPIC = new Topic<>("XDebuggerManager events", XDebuggerManagerListener.class);

  private final Project project;
  private final XBreakpointManager breakpointManager = new XBreakpointManager();
  private final List<XDebugSession> sessions = new CopyOnWriteArrayList<>();
  private volatile XDebugSession currentSession;

  public XDebuggerManager(Project project) { this.project = project; }

  public static XDebuggerManager getInstance(Project project) { return project.getService(XDebuggerManager.class); }

  public XBreakpointManager getBreakpointManager() { return breakpointManager; }

  public XDebugSession getCurrentSession() { return currentSession; }

  /** Starts a session: the starter makes its process; the new session becomes the current one. */
  public XDebugSession startSession(ExecutionEnvironment environment, XDebugProcessStarter starter) {
    XDebugSessionImpl session = new XDebugSessionImpl(project, environment);
    XDebugProcess process = starter.start(session);
    session.init(process);
    session.addSessionListener(new XDebugSessionListener() {
      @Override
      public void sessionStopped() {
        sessions.remove(session);
        publisher().processStopped(process);
        if (currentSession == session) setCurrentSession(sessions.isEmpty() ? null : sessions.get(sessions.size() - 1));
      }
    });
    sessions.add(session);
    publisher().processStarted(process);
    setCurrentSession(session);
    return session;
  }

  private void setCurrentSession(XDebugSession session) {
    XDebugSession previous = currentSession;
    currentSession = session;
    if (previous != session) publisher().currentSessionChanged(previous, session);
  }

  private XDebuggerManagerListener publisher() { return project.getMessageBus().syncPublisher(TOPIC); }
}
