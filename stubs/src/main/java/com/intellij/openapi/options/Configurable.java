// Stand-in for the IDE platform: a named settings page.
package com.intellij.openapi.options;

import java.awt.Component;
import javax.swing.JComponent;

public interface Configurable extends UnnamedConfigurable {
  String getDisplayName();

  default String getHelpTopic() { return null; }

  /** A page with sub-pages. */
  interface Composite {
    Configurable[] getConfigurables();
  }

  /** A page that also puts a component above the settings tree. */
  interface TopComponentProvider {
    JComponent getCenterComponent(TopComponentController controller);
  }

  /** What a top component may do with the settings window. */
  interface TopComponentController {
    void setLeftComponent(Component component);

    void showProgress(boolean start);

    void showProject(boolean hasProject);
  }
}
