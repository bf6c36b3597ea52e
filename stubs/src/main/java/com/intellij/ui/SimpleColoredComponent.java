// Stand-in for the IDE platform: a Swing component showing an icon and text in coloured fragments.
package com.intellij.ui;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * No paintComponent is defined, so nothing is drawn, unlike the platform class, which paints the
 * icon and each fragment in its attributes.
 */
public class SimpleColoredComponent extends JComponent implements ColoredTextContainer, Iterable<String> {
  /** Walks the fragments; the attributes are those of the fragment last returned by next(). */
  public final class ColoredIterator implements Iterator<String> {
    private int index = -1;

    @Override
    public boolean hasNext() { return index + 1 < fragments.size(); }

    @Override
    public String next() {
      if (!hasNext()) throw new NoSuchElementException();
      return fragments.get(++index);
    }

    public SimpleTextAttributes getTextAttributes() { return attributes.get(index); }

    public Object getTag() { return tags.get(index); }
  }

  private final List<String> fragments = new ArrayList<>();
  private final List<SimpleTextAttributes> attributes = new ArrayList<>();
  private final List<Object> tags = new ArrayList<>();
  private Icon icon;

  @Override
  public void append(String fragment, SimpleTextAttributes attributes) { append(fragment, attributes, null); }

  @Override
  public void append(String fragment, SimpleTextAttributes attributes, Object tag) {
    fragments.add(fragment);
    this.attributes.add(attributes);
    tags.add(tag);
    repaint();
  }

  public void clear() {
    fragments.clear();
    attributes.clear();
    tags.clear();
    icon = null;
    repaint();
  }

  @Override
  public void setIcon(Icon icon) {
    Icon old = this.icon;
    this.icon = icon;
    firePropertyChange("icon", old, icon);
  }

  public Icon getIcon() { return icon; }

  @Override
  public ColoredIterator iterator() { return new ColoredIterator(); }

  /** The text of all fragments. */
  public String getCharSequence(boolean mainOnly) { return String.join("", fragments); }

  @Override
  public Dimension getPreferredSize() {
    if (isPreferredSizeSet()) return super.getPreferredSize();
    int width = getFont() == null ? 0 : getFontMetrics(getFont()).stringWidth(getCharSequence(false));
    int height = getFont() == null ? 0 : getFontMetrics(getFont()).getHeight();
    if (icon != null) {
      width += icon.getIconWidth();
      height = Math.max(height, icon.getIconHeight());
    }
    return new Dimension(width, height);
  }

  @Override
  public String toString() { return getCharSequence(false); }
}
