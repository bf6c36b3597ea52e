// Stand-in for the IDE platform: one tab of a content manager (a tool window tab).
package com.intellij.ui.content;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.UserDataHolder;
import java.beans.PropertyChangeListener;
import javax.swing.Icon;
import javax.swing.JComponent;

public interface Content extends UserDataHolder, Disposable {
  /** A component shown instead of the content's own one. */
  Key<JComponent> REPLACEMENT_COMPONENT = Key.create("ReplacementComponent");

  String PROP_DISPLAY_NAME = "displayName";
  String PROP_ICON = "icon";
  String PROP_COMPONENT = "component";
  String PROP_PINNED = "pinned";

  JComponent getComponent();

  void setComponent(JComponent component);

  JComponent getPreferredFocusableComponent();

  String getDisplayName();

  void setDisplayName(String displayName);

  String getTabName();

  String getToolwindowTitle();

  Icon getIcon();

  void setIcon(Icon icon);

  String getDescription();

  void setDescription(String description);

  boolean isCloseable();

  void setCloseable(boolean closeable);

  boolean isPinned();

  void setPinned(boolean pinned);

  boolean isSelected();

  boolean isValid();

  ContentManager getManager();

  void addPropertyChangeListener(PropertyChangeListener listener);

  void removePropertyChangeListener(PropertyChangeListener listener);
}
