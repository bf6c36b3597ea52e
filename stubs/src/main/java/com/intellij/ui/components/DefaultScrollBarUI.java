// Stand-in for the IDE platform: the look of scroll bars, with the client property for a component shown at a bar's leading end.
package com.intellij.ui.components;

import com.intellij.openapi.util.Key;
import java.awt.Component;
import javax.swing.plaf.basic.BasicScrollBarUI;

public class DefaultScrollBarUI extends BasicScrollBarUI {
  /** A component shown at the leading end of the scroll bar. */
  public static final Key<Component> LEADING = Key.create("JB_SCROLL_BAR_LEADING_COMPONENT");
}
