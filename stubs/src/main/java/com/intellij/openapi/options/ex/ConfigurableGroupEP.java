// Stand-in for the IDE platform: a group of settings pages declared in plugin.xml (point groupConfigurable).
package com.intellij.openapi.options.ex;

import com.intellij.openapi.extensions.ExtensionPointName;

public final class ConfigurableGroupEP {
  public static final ExtensionPointName<ConfigurableGroupEP> EP = new ExtensionPointName<>("com.intellij.groupConfigurable", ConfigurableGroupEP.class);

  public String id;
  public String parentId;
  public int weight;
  public String displayName;
  public String description;

  public static ConfigurableGroupEP find(String id) { return EP.findFirstSafe(ep -> id.equals(ep.id)); }

  public String getId() { return id; }

  public String getParentId() { return parentId; }

  public int getWeight() { return weight; }

  public String getDisplayName() { return displayName; }

  public String getDescription() { return description; }
}
