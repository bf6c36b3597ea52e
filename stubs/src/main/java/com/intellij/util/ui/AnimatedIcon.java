// Stand-in for the IDE platform: a component that shows a spinner (an icon cycling through frames).
package com.intellij.util.ui;

import java.util.List;
import javax.swing.Icon;
import javax.swing.JComponent;

public class AnimatedIcon extends JComponent {
  private final List<Icon> frames;

  public AnimatedIcon(String name, Icon... frames) {
    setName(name);
    this.frames = List.of(frames);
  }

  public List<Icon> getFrames() { return frames; }
}
