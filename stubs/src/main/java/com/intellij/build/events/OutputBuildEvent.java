// Stand-in for the IDE platform: text a build printed; the message is the text.
package com.intellij.build.events;

public interface OutputBuildEvent extends BuildEvent {
  boolean isStdOut();
}
