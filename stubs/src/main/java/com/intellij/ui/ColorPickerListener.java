// Stand-in for the IDE platform: hears the colour chosen in a colour dialog change, and the dialog close.
package com.intellij.ui;

import java.awt.Color;

public interface ColorPickerListener {
  void colorChanged(Color color);

  void closed(Color color);
}
