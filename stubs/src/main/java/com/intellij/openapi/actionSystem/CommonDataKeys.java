// Stand-in for the IDE platform: the commonest data keys.
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.project.Project;

public class CommonDataKeys {
  public static final DataKey<Project> PROJECT = DataKey.create("project");
}
