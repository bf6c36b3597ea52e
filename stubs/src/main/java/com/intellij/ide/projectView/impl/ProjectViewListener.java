// Stand-in for the IDE platform: told about the project view's panes (a project topic).
package com.intellij.ide.projectView.impl;

import com.intellij.util.messages.Topic;

public interface ProjectViewListener {
  Topic<ProjectViewListener> TOPIC = new Topic<>("Project view", ProjectViewListener.class);

  default void paneUpdateScheduled(AbstractProjectViewPane pane) { }
}
