// Stand-in for the IDE platform: an icon with its look when active and when inactive.
package com.intellij.openapi.ui.popup;

import javax.swing.Icon;

public class ActiveIcon {
  private final Icon regular;
  private final Icon inactive;

  public ActiveIcon(Icon icon) { this(icon, icon); }

  public ActiveIcon(Icon regular, Icon inactive) {
    this.regular = regular;
    this.inactive = inactive;
  }

  public Icon getRegular() { return regular; }

  public Icon getInactive() { return inactive; }
}
