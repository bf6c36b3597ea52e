// Stand-in for the IDE platform: a per-project container that makes the components put into it count as showing.
package com.intellij.ide.ui;

import com.intellij.openapi.components.Service;
import com.intellij.openapi.project.Project;
import java.awt.Component;
import javax.swing.JPanel;

@Service(Service.Level.PROJECT)
public final class ShowingContainer extends JPanel {
  /** Displayable from the start, so that what is put into it gets its peer and shows through it. */
  public ShowingContainer() {
    setLayout(null);
    addNotify();
  }

  public static ShowingContainer getInstance(Project project) { return project == null ? null : project.getService(ShowingContainer.class); }

  public boolean isAttached(Component component) { return component.getParent() == this; }

  /**
   * Always true, unlike Swing, which needs a visible window for this.
   */
  @Override
  public boolean isShowing() { return true; }
}
