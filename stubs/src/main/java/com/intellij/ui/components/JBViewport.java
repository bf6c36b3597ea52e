// Stand-in for the IDE platform: a Swing viewport, with the client property that forces a list's visible row count.
package com.intellij.ui.components;

import com.intellij.openapi.util.Key;
import javax.swing.JViewport;

public class JBViewport extends JViewport {
  /** On a list: show its visible row count even when it has fewer rows. */
  public static final Key<Boolean> FORCE_VISIBLE_ROW_COUNT_KEY = Key.create("forceVisibleRowCount");
}
