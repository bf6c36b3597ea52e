// Stand-in for the IDE platform: a message of a build (an error, a warning, ...), maybe at a place in a file.
package com.intellij.build.events;

import com.intellij.openapi.project.Project;
import com.intellij.pom.Navigatable;

public interface MessageEvent extends BuildEvent {
  enum Kind { ERROR, WARNING, INFO, STATISTICS, SIMPLE }

  Kind getKind();

  String getGroup();

  /** Null when the message is at no place. */
  Navigatable getNavigatable(Project project);

  MessageEventResult getResult();
}
