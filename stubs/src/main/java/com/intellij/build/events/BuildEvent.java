// Stand-in for the IDE platform: an event of a build or sync.
package com.intellij.build.events;

public interface BuildEvent {
  Object getId();

  /** Null for top-level events. */
  Object getParentId();

  long getEventTime();

  String getMessage();
}
