// Stand-in for the IDE platform: a build descriptor with the process of the build and how its tool window behaves.
package com.intellij.build;

import com.intellij.execution.process.ProcessHandler;

public class DefaultBuildDescriptor implements BuildDescriptor {
  private final Object id;
  private final String title;
  private final String workingDir;
  private final long startTime;
  private ProcessHandler processHandler;
  private boolean activateToolWindowWhenAdded;
  private boolean activateToolWindowWhenFailed = true;
  private boolean autoFocusContent;

  public DefaultBuildDescriptor(Object id, String title, String workingDir, long startTime) {
    this.id = id;
    this.title = title;
    this.workingDir = workingDir;
    this.startTime = startTime;
  }

  @Override
  public Object getId() { return id; }

  @Override
  public String getTitle() { return title; }

  @Override
  public String getWorkingDir() { return workingDir; }

  @Override
  public long getStartTime() { return startTime; }

  /** Null when the build runs no process of its own. */
  public ProcessHandler getProcessHandler() { return processHandler; }

  public DefaultBuildDescriptor withProcessHandler(ProcessHandler processHandler) {
    this.processHandler = processHandler;
    return this;
  }

  public boolean isActivateToolWindowWhenAdded() { return activateToolWindowWhenAdded; }

  public void setActivateToolWindowWhenAdded(boolean value) { activateToolWindowWhenAdded = value; }

  public boolean isActivateToolWindowWhenFailed() { return activateToolWindowWhenFailed; }

  public void setActivateToolWindowWhenFailed(boolean value) { activateToolWindowWhenFailed = value; }

  public boolean isAutoFocusContent() { return autoFocusContent; }

  public void setAutoFocusContent(boolean value) { autoFocusContent = value; }
}
