// Stand-in for the IDE platform: an icon computed in the background; until then it paints as its base icon.
package com.intellij.ui;

import javax.swing.Icon;

public interface DeferredIcon extends Icon {
  Icon getBaseIcon();

  boolean isDone();

  /** The computed icon once done, else the base icon. */
  Icon retrieveIcon();
}
