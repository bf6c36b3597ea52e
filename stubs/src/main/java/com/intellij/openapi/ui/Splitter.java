// Stand-in for the IDE platform: a panel split in two (side by side, or one above the other) at a proportion.
package com.intellij.openapi.ui;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class Splitter extends JPanel {
  private final boolean vertical;
  private float proportion;
  private JComponent first;
  private JComponent second;

  public Splitter() { this(false, 0.5f); }

  public Splitter(boolean vertical, float proportion) {
    super(null);
    this.vertical = vertical;
    this.proportion = proportion;
  }

  /** Whether the components are one above the other. */
  public boolean getOrientation() { return vertical; }

  public float getProportion() { return proportion; }

  public void setProportion(float proportion) { this.proportion = proportion; }

  public JComponent getFirstComponent() { return first; }

  public void setFirstComponent(JComponent component) { first = replace(first, component); }

  public JComponent getSecondComponent() { return second; }

  public void setSecondComponent(JComponent component) { second = replace(second, component); }

  private JComponent replace(JComponent old, JComponent component) {
    if (old != null) remove(old);
    if (component != null) add(component);
    revalidate();
    return component;
  }

  /**
   * There is no divider here, unlike the platform's splitter: the first component gets round(size
   * × proportion) and the second the rest, so 301 wide at 0.5 gives 151 and 150.
   */
  @Override
  public void doLayout() {
    int w = getWidth(), h = getHeight();
    int split = Math.round((vertical ? h : w) * proportion);
    if (first != null) first.setBounds(0, 0, vertical ? w : split, vertical ? split : h);
    if (second != null) second.setBounds(vertical ? 0 : split, vertical ? split : 0, vertical ? w : w - split, vertical ? h - split : h);
  }
}
