// Stand-in for the IDE platform: a rich tooltip (title, description, shortcut) installed on a component.
package com.intellij.ide;

import javax.swing.JComponent;

public class HelpTooltip {
  private static final String KEY = "JComponent.helpTooltip";

  private String title;
  private String description;
  private String shortcut;

  public static HelpTooltip getTooltipFor(JComponent component) {
    return component.getClientProperty(KEY) instanceof HelpTooltip tooltip ? tooltip : null;
  }

  public HelpTooltip setTitle(String title) {
    this.title = title;
    return this;
  }

  public HelpTooltip setDescription(String description) {
    this.description = description;
    return this;
  }

  public HelpTooltip setShortcut(String shortcut) {
    this.shortcut = shortcut;
    return this;
  }

  public String getTitle() { return title; }

  public String getDescription() { return description; }

  public String getShortcut() { return shortcut; }

  /**
   * This only stores the tooltip on the component and nothing is shown on hover, unlike the
   * platform tooltip.
   */
  public void installOn(JComponent component) { component.putClientProperty(KEY, this); }
}
