// Stand-in for the IDE platform: how a tree node looks (text, coloured fragments, tooltip, icon).
package com.intellij.ide.projectView;

import com.intellij.ui.SimpleTextAttributes;
import java.util.ArrayList;
import java.util.List;
import javax.swing.Icon;

public class PresentationData {
  /** A piece of the node's text with its own attributes. */
  public static final class ColoredFragment {
    private final String text;
    private final String toolTip;
    private final SimpleTextAttributes attributes;

    public ColoredFragment(String text, String toolTip, SimpleTextAttributes attributes) {
      this.text = text;
      this.toolTip = toolTip;
      this.attributes = attributes;
    }

    public String getText() { return text; }

    public String getToolTip() { return toolTip; }

    public SimpleTextAttributes getAttributes() { return attributes; }
  }

  private final List<ColoredFragment> coloredText = new ArrayList<>();
  private String presentableText;
  private String tooltip;
  private Icon icon;

  public List<ColoredFragment> getColoredText() { return coloredText; }

  public void addText(String text, SimpleTextAttributes attributes) { coloredText.add(new ColoredFragment(text, null, attributes)); }

  public String getPresentableText() { return presentableText; }

  public void setPresentableText(String text) { presentableText = text; }

  public String getTooltip() { return tooltip; }

  public void setTooltip(String text) { tooltip = text; }

  public Icon getIcon(boolean open) { return icon; }

  public void setIcon(Icon icon) { this.icon = icon; }
}
