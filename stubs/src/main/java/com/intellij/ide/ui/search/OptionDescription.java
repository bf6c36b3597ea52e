// Stand-in for the IDE platform: one searchable option of a settings page.
package com.intellij.ide.ui.search;

/**
 * Holds the five given strings and returns them unchanged.
 */
public class OptionDescription {
  private final String option;
  private final String configurableId;
  private final String hit;
  private final String path;
  private final String groupName;

  public OptionDescription(String option, String configurableId, String hit, String path, String groupName) {
    this.option = option;
    this.configurableId = configurableId;
    this.hit = hit;
    this.path = path;
    this.groupName = groupName;
  }

  public String getOption() { return option; }

  public String getConfigurableId() { return configurableId; }

  public String getHit() { return hit; }

  public String getPath() { return path; }

  public String getGroupName() { return groupName; }
}
