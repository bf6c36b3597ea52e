// Stand-in for the IDE platform: a per-project container that makes the components put into it count as showing.
package com.intellij.ide.ui;

import com.intellij.openapi.components.Service;
import com.intellij.openapi.project.Project;
import com.intellij.util.ui.UIUtil;
import java.awt.Component;
import javax.swing.JPanel;

@Service(Service.Level.PROJECT)
public final class ShowingContainer extends JPanel {
  public ShowingContainer() {
    setLayout(null);
    UIUtil.markAsShowing(this, true);
  }

  public static ShowingContainer getInstance(Project project) { return project == null ? null : project.getService(ShowingContainer.class); }

  public boolean isAttached(Component component) { return component.getParent() == this; }
}
