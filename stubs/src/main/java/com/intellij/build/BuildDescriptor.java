// Stand-in for the IDE platform: what a build is: id, title, directory and start time.
package com.intellij.build;

public interface BuildDescriptor {
  Object getId();

  String getTitle();

  String getWorkingDir();

  long getStartTime();
}
