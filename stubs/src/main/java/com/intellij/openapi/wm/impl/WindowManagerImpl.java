// Stand-in for the IDE platform: keeps one frame holder (project and status bar) per project; no Swing frame exists headless.
package com.intellij.openapi.wm.impl;

import com.intellij.openapi.components.Service;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.IdeFrame;
import com.intellij.openapi.wm.StatusBar;
import com.intellij.openapi.wm.ex.WindowManagerEx;
import com.intellij.openapi.wm.impl.status.IdeStatusBarImpl;
import com.intellij.openapi.wm.impl.status.widget.StatusBarWidgetsManager;
import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

@Service
public final class WindowManagerImpl extends WindowManagerEx {
  private final Map<Project, IdeFrame> frames = new ConcurrentHashMap<>();
  private volatile boolean frameReuseEnabled;

  public boolean getFrameReuseEnabled() { return frameReuseEnabled; }

  public void setFrameReuseEnabled(boolean value) { frameReuseEnabled = value; }

  /**
   * Always null in this stub, while the platform gives the project's frame window when one is
   * open.
   */
  @Override
  public JFrame getFrame(Project project) { return null; }

  /** The frame holder is made on first request, with its status bar filled by the widget factories. */
  @Override
  public IdeFrame getIdeFrame(Project project) {
    if (project == null || project.isDisposed()) return null;
    boolean[] created = {false};
    IdeFrame frame = frames.computeIfAbsent(project, p -> {
      created[0] = true;
      IdeStatusBarImpl statusBar = new IdeStatusBarImpl(p);
      return new IdeFrame() {
        @Override public Project getProject() { return p; }
        @Override public StatusBar getStatusBar() { return statusBar; }
      };
    });
    if (created[0]) {
      StatusBarWidgetsManager manager = project.getService(StatusBarWidgetsManager.class);
      if (manager != null) manager.updateAllWidgets();
    }
    return frame;
  }

  @Override
  public StatusBar getStatusBar(Project project) {
    IdeFrame frame = getIdeFrame(project);
    return frame == null ? null : frame.getStatusBar();
  }

  /**
   * The project is ignored: the focus owner of the whole application is returned, while the
   * platform looks only within the project's frame.
   */
  @Override
  public Component getFocusedComponent(Project project) {
    return KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
  }

  @Override
  public JFrame findVisibleFrame() { return null; }
}
