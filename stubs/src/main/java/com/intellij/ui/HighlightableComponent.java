// Stand-in for the IDE platform: a component showing an icon and a text with highlighted regions.
package com.intellij.ui;

import com.intellij.openapi.editor.markup.TextAttributes;
import java.util.ArrayList;
import java.util.List;
import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * This stub paints nothing, while the platform component draws its icon and its text with the
 * highlighted regions.
 */
public class HighlightableComponent extends JComponent {
  /** A highlighted range of the text. */
  public static final class HighlightedRegion {
    public final int startOffset;
    public final int endOffset;
    public final TextAttributes textAttributes;

    public HighlightedRegion(int startOffset, int endOffset, TextAttributes textAttributes) {
      this.startOffset = startOffset;
      this.endOffset = endOffset;
      this.textAttributes = textAttributes;
    }
  }

  private final List<HighlightedRegion> regions = new ArrayList<>();
  private String text = "";
  private Icon icon;

  public void setText(String text) {
    this.text = text == null ? "" : text;
    regions.clear();
  }

  public String getText() { return text; }

  public void setIcon(Icon icon) { this.icon = icon; }

  public Icon getIcon() { return icon; }

  /** Highlights a range; regions are kept in the order added. */
  public void addHighlighter(int startOffset, int endOffset, TextAttributes attributes) {
    regions.add(new HighlightedRegion(startOffset, endOffset, attributes));
  }

  public List<HighlightedRegion> getHighlightedRegions() { return new ArrayList<>(regions); }

  public String getRegionText(HighlightedRegion region) { return text.substring(region.startOffset, Math.min(region.endOffset, text.length())); }
}
