// Stand-in for the IDE platform: told when the default project is created.
package com.intellij.openapi.project.impl;

import com.intellij.openapi.project.Project;
import com.intellij.util.messages.Topic;

public interface DefaultProjectListener {
  Topic<DefaultProjectListener> TOPIC = new Topic<>("Default project", DefaultProjectListener.class);

  void defaultProjectImplCreated(Project defaultProject);
}
