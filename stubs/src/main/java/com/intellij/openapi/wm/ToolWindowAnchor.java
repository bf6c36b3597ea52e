// Stand-in for the IDE platform: the side of the frame a tool window sits on.
package com.intellij.openapi.wm;

public final class ToolWindowAnchor {
  public static final ToolWindowAnchor TOP = new ToolWindowAnchor("top");
  public static final ToolWindowAnchor LEFT = new ToolWindowAnchor("left");
  public static final ToolWindowAnchor BOTTOM = new ToolWindowAnchor("bottom");
  public static final ToolWindowAnchor RIGHT = new ToolWindowAnchor("right");

  private final String text;

  private ToolWindowAnchor(String text) { this.text = text; }

  /** The anchor named by the text ("left", "Right", ...); an unknown or missing name gives LEFT. */
  public static ToolWindowAnchor fromText(String text) {
    if (text != null) {
      for (ToolWindowAnchor anchor : new ToolWindowAnchor[]{TOP, LEFT, BOTTOM, RIGHT}) {
        if (anchor.text.equalsIgnoreCase(text)) return anchor;
      }
    }
    // The platform throws on an unknown name instead of giving LEFT.
    return LEFT;
  }

  public boolean isHorizontal() { return this == TOP || this == BOTTOM; }

  @Override
  public String toString() { return text; }
}
