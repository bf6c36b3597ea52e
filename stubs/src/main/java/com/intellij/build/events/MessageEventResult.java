// Stand-in for the IDE platform: the details of a build message.
package com.intellij.build.events;

public interface MessageEventResult {
  /** Null when there are none. */
  String getDetails();
}
