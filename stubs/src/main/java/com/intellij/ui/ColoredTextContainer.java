// Stand-in for the IDE platform: something that takes text in coloured fragments, with an icon and a tooltip.
package com.intellij.ui;

import javax.swing.Icon;

public interface ColoredTextContainer {
  void append(String fragment, SimpleTextAttributes attributes);

  /** Appends a fragment tagged with an object (what a click on the fragment refers to). */
  void append(String fragment, SimpleTextAttributes attributes, Object tag);

  void setIcon(Icon icon);

  void setToolTipText(String text);
}
