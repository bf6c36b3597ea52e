// Stand-in for the IDE platform: a separator line as a Swing component.
package com.intellij.ui;

import javax.swing.JComponent;

public class SeparatorComponent extends JComponent {
  private final SeparatorOrientation orientation;

  public SeparatorComponent() { this(SeparatorOrientation.HORIZONTAL); }

  public SeparatorComponent(SeparatorOrientation orientation) { this.orientation = orientation; }

  public SeparatorOrientation getOrientation() { return orientation; }
}
