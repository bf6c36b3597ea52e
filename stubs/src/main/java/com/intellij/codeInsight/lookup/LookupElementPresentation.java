// Stand-in for the IDE platform: how a completion item looks (its text, tail, type text and icon, with their styles).
package com.intellij.codeInsight.lookup;

import javax.swing.Icon;
import java.util.ArrayList;
import java.util.List;

public class LookupElementPresentation {
  private String itemText;
  private String typeText;
  private Icon icon;
  private boolean typeGrayed;
  private boolean strikeout;
  private boolean itemTextBold;
  private boolean itemTextItalic;
  private boolean itemTextUnderlined;
  private final List<TextFragment> tailFragments = new ArrayList<>();

  public String getItemText() { return itemText; }

  public void setItemText(String text) { itemText = text; }

  public String getTypeText() { return typeText; }

  public void setTypeText(String text) { typeText = text; }

  public Icon getIcon() { return icon; }

  public void setIcon(Icon icon) { this.icon = icon; }

  public boolean isTypeGrayed() { return typeGrayed; }

  public void setTypeGrayed(boolean typeGrayed) { this.typeGrayed = typeGrayed; }

  public boolean isStrikeout() { return strikeout; }

  public void setStrikeout(boolean strikeout) { this.strikeout = strikeout; }

  public boolean isItemTextBold() { return itemTextBold; }

  public void setItemTextBold(boolean bold) { itemTextBold = bold; }

  public boolean isItemTextItalic() { return itemTextItalic; }

  public void setItemTextItalic(boolean italic) { itemTextItalic = italic; }

  public boolean isItemTextUnderlined() { return itemTextUnderlined; }

  public void setItemTextUnderlined(boolean underlined) { itemTextUnderlined = underlined; }

  public List<TextFragment> getTailFragments() { return tailFragments; }

  public void appendTailText(String text, boolean grayed) { tailFragments.add(new TextFragment(text, grayed, false)); }

  public static final class TextFragment {
    public final String text;
    private final boolean grayed;
    private final boolean italic;

    public TextFragment(String text, boolean grayed, boolean italic) {
      this.text = text;
      this.grayed = grayed;
      this.italic = italic;
    }

    public boolean isGrayed() { return grayed; }

    public boolean isItalic() { return italic; }
  }
}
