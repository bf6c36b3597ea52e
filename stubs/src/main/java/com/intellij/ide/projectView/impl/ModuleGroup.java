// Stand-in for the IDE platform: a group of modules, named by its path of group names.
package com.intellij.ide.projectView.impl;

import com.intellij.openapi.actionSystem.DataKey;
import java.util.List;

public final class ModuleGroup {
  public static final DataKey<ModuleGroup[]> ARRAY_DATA_KEY = DataKey.create("moduleGroup.array.key");

  private final List<String> groupPath;

  public ModuleGroup(List<String> groupPath) { this.groupPath = List.copyOf(groupPath); }

  public List<String> getGroupPathList() { return groupPath; }

  @Override
  public boolean equals(Object o) { return o instanceof ModuleGroup other && groupPath.equals(other.groupPath); }

  @Override
  public int hashCode() { return groupPath.hashCode(); }

  @Override
  public String toString() { return String.join("/", groupPath); }
}
