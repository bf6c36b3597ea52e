// Stand-in for the IDE platform: an operation of a build started.
package com.intellij.build.events;

public interface StartEvent extends BuildEvent {
}
