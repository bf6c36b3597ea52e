// Stand-in for the IDE platform: hears run configurations being added, removed, changed and selected.
package com.intellij.execution;

import com.intellij.util.messages.Topic;

public interface RunManagerListener {
  Topic<RunManagerListener> TOPIC = new Topic<>("RunManager", RunManagerListener.class);

  default void runConfigurationAdded(RunnerAndConfigurationSettings settings) { }

  default void runConfigurationRemoved(RunnerAndConfigurationSettings settings) { }

  /** existingId is the unique id the settings had before the change. */
  default void runConfigurationChanged(RunnerAndConfigurationSettings settings, String existingId) { }

  default void runConfigurationSelected(RunnerAndConfigurationSettings settings) { }
}
