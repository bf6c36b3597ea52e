// Stand-in for the IDE platform: a settings page declared in plugin.xml (points applicationConfigurable and projectConfigurable).
package com.intellij.openapi.options;

public class ConfigurableEP {
  public String id;
  public String displayName;
  public String groupId;
  public String parentId;
  public String instance;
  public String provider;

  /** The group the page belongs to: groupId, else parentId. */
  public String getGroupId() { return groupId != null ? groupId : parentId; }
}
