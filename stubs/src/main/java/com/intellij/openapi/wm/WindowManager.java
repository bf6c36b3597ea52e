// Stand-in for the IDE platform: the project frames and their status bars.
package com.intellij.openapi.wm;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.impl.WindowManagerImpl;
import java.awt.Component;
import javax.swing.JFrame;

public abstract class WindowManager {
  public static WindowManager getInstance() {
    WindowManager overridden = ApplicationManager.getApplication().getService(WindowManager.class);
    return overridden != null ? overridden : ApplicationManager.getApplication().getService(WindowManagerImpl.class);
  }

  /** The Swing frame of the project; none exists on a headless host. */
  public abstract JFrame getFrame(Project project);

  public abstract IdeFrame getIdeFrame(Project project);

  public abstract StatusBar getStatusBar(Project project);

  public abstract Component getFocusedComponent(Project project);

  public abstract JFrame findVisibleFrame();
}
