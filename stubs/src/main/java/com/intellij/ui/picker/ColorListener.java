// Stand-in for the IDE platform: hears the colour chosen in a colour popup change.
package com.intellij.ui.picker;

import java.awt.Color;

@FunctionalInterface
public interface ColorListener {
  void colorChanged(Color color, Object source);
}
