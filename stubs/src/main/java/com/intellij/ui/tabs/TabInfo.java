// Stand-in for the IDE platform: one tab of a tab set: its title, icon, component and header components.
package com.intellij.ui.tabs;

import com.intellij.openapi.actionSystem.ActionGroup;
import javax.swing.Icon;
import javax.swing.JComponent;

public final class TabInfo {
  private JComponent component;
  private String text = "";
  private Icon icon;
  private JComponent sideComponent;
  private JComponent foreSideComponent;
  private ActionGroup group;
  private String place;
  private JComponent actionsContextComponent;

  public TabInfo(JComponent component) { this.component = component; }

  public JComponent getComponent() { return component; }

  public TabInfo setComponent(JComponent component) {
    this.component = component;
    return this;
  }

  public String getText() { return text; }

  public TabInfo setText(String text) {
    this.text = text == null ? "" : text;
    return this;
  }

  public Icon getIcon() { return icon; }

  public TabInfo setIcon(Icon icon) {
    this.icon = icon;
    return this;
  }

  /** A component shown in the header after the tabs. */
  public JComponent getSideComponent() { return sideComponent; }

  public TabInfo setSideComponent(JComponent component) {
    sideComponent = component;
    return this;
  }

  /** A component shown in the header before the side component. */
  public JComponent getForeSideComponent() { return foreSideComponent; }

  public TabInfo setForeSideComponent(JComponent component) {
    foreSideComponent = component;
    return this;
  }

  @Override
  public String toString() { return text; }

  /** The actions shown beside the tab's content, in the given place. */
  public TabInfo setActions(ActionGroup group, String place) {
    this.group = group;
    this.place = place;
    return this;
  }

  public ActionGroup getGroup() { return group; }

  public String getPlace() { return place; }

  public JComponent getActionsContextComponent() { return actionsContextComponent; }

  public TabInfo setActionsContextComponent(JComponent component) {
    actionsContextComponent = component;
    return this;
  }
}
