// Stand-in for the IDE platform: a panel split in three: first and last at fixed sizes, the inner one taking the rest.
package com.intellij.openapi.ui;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class ThreeComponentsSplitter extends JPanel {
  private final boolean vertical;
  private JComponent first;
  private JComponent inner;
  private JComponent last;
  private int firstSize;
  private int lastSize;

  public ThreeComponentsSplitter() { this(false); }

  public ThreeComponentsSplitter(boolean vertical) {
    super(null);
    this.vertical = vertical;
  }

  public boolean getOrientation() { return vertical; }

  public JComponent getFirstComponent() { return first; }

  public void setFirstComponent(JComponent component) { first = replace(first, component); }

  public JComponent getInnerComponent() { return inner; }

  public void setInnerComponent(JComponent component) { inner = replace(inner, component); }

  public JComponent getLastComponent() { return last; }

  public void setLastComponent(JComponent component) { last = replace(last, component); }

  public int getFirstSize() { return firstSize; }

  public void setFirstSize(int size) { firstSize = size; }

  public int getLastSize() { return lastSize; }

  public void setLastSize(int size) { lastSize = size; }

  private JComponent replace(JComponent old, JComponent component) {
    if (old != null) remove(old);
    if (component != null) add(component);
    revalidate();
    return component;
  }

  /**
   * There are no dividers, unlike the platform's splitter: first takes min(firstSize, total), last
   * takes min(lastSize, what is left), and inner takes the rest, so 300 wide with sizes 100 and
   * 250 gives 100, 0 and 200.
   */
  @Override
  public void doLayout() {
    int w = getWidth(), h = getHeight(), total = vertical ? h : w;
    int a = first == null ? 0 : Math.min(firstSize, total), b = last == null ? 0 : Math.min(lastSize, total - a);
    place(first, 0, a, w, h);
    place(inner, a, total - a - b, w, h);
    place(last, total - b, b, w, h);
  }

  private void place(JComponent c, int from, int size, int w, int h) {
    if (c == null) return;
    if (vertical) c.setBounds(0, from, w, size);
    else c.setBounds(from, 0, size, h);
  }
}
