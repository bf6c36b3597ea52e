// Stand-in for the IDE platform: a usage that reads or writes what it uses.
package com.intellij.usages;

public interface ReadWriteAccessUsage extends Usage {
  boolean isAccessedForWriting();

  boolean isAccessedForReading();
}
