// Stand-in for the IDE platform: an operation of a build finished.
package com.intellij.build.events;

public interface FinishEvent extends BuildEvent {
  EventResult getResult();
}
