// Stand-in for the IDE platform: a version control system, known by its name.
package com.intellij.openapi.vcs;

public abstract class AbstractVcs {
  public abstract String getName();
}
