// Stand-in for the IDE platform: an icon button (close, pin, ...) in a popup's title, with its tooltip.
package com.intellij.openapi.ui.popup;

import javax.swing.Icon;

public class IconButton extends ActiveIcon {
  private final String tooltip;
  private final Icon hovered;

  public IconButton(String tooltip, Icon regular, Icon hovered) {
    super(regular);
    this.tooltip = tooltip;
    this.hovered = hovered;
  }

  public String getTooltip() { return tooltip; }

  public Icon getHovered() { return hovered; }
}
