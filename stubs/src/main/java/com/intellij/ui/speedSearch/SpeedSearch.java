// Stand-in for the IDE platform: the typed filter of a list or tree (speed search); listeners hear its changes.
package com.intellij.ui.speedSearch;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

public class SpeedSearch {
  public static final String PATTERN = "pattern";

  private final PropertyChangeSupport changes = new PropertyChangeSupport(this);
  private String pattern = "";

  public boolean isActive() { return !pattern.isEmpty(); }

  public String getFilter() { return pattern; }

  public void updatePattern(String string) {
    String old = pattern;
    pattern = string == null ? "" : string;
    changes.firePropertyChange(PATTERN, old, pattern);
  }

  /** Whether the text matches the pattern (contains it, ignoring case). */
  public boolean shouldBeShowing(String text) { return pattern.isEmpty() || (text != null && text.toLowerCase().contains(pattern.toLowerCase())); }

  public void addChangeListener(PropertyChangeListener listener) { changes.addPropertyChangeListener(listener); }
}
