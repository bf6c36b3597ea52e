// Stand-in for the IDE platform: hears the events of builds.
package com.intellij.build;

import com.intellij.build.events.BuildEvent;

@FunctionalInterface
public interface BuildProgressListener {
  void onEvent(Object buildId, BuildEvent event);
}
