// Stand-in for the IDE platform: a tab of a content manager, with its properties and change listeners.
package com.intellij.ui.content.impl;

import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.ui.content.Content;
import com.intellij.ui.content.ContentManager;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import javax.swing.Icon;
import javax.swing.JComponent;

public class ContentImpl extends UserDataHolderBase implements Content {
  private final PropertyChangeSupport changes = new PropertyChangeSupport(this);
  private JComponent component;
  private JComponent preferredFocusableComponent;
  private String displayName;
  private String tabName;
  private String toolwindowTitle;
  private String description;
  private Icon icon;
  private boolean closeable = true;
  private boolean pinned;
  private ContentManager manager;
  private boolean disposed;

  /**
   * isPinnable is dropped here, unlike the platform class, which keeps it and reports it from
   * isPinnable.
   */
  public ContentImpl(JComponent component, String displayName, boolean isPinnable) {
    this.component = component;
    this.displayName = displayName;
  }

  @Override public JComponent getComponent() { return component; }

  @Override
  public void setComponent(JComponent component) {
    JComponent old = this.component;
    this.component = component;
    changes.firePropertyChange(PROP_COMPONENT, old, component);
  }

  @Override public JComponent getPreferredFocusableComponent() { return preferredFocusableComponent != null ? preferredFocusableComponent : component; }

  public void setPreferredFocusableComponent(JComponent component) { preferredFocusableComponent = component; }

  @Override public String getDisplayName() { return displayName; }

  @Override
  public void setDisplayName(String displayName) {
    String old = this.displayName;
    this.displayName = displayName;
    changes.firePropertyChange(PROP_DISPLAY_NAME, old, displayName);
  }

  @Override public String getTabName() { return tabName != null ? tabName : displayName; }

  public void setTabName(String tabName) { this.tabName = tabName; }

  @Override public String getToolwindowTitle() { return toolwindowTitle != null ? toolwindowTitle : displayName; }

  public void setToolwindowTitle(String toolwindowTitle) { this.toolwindowTitle = toolwindowTitle; }

  @Override public Icon getIcon() { return icon; }

  @Override
  public void setIcon(Icon icon) {
    Icon old = this.icon;
    this.icon = icon;
    changes.firePropertyChange(PROP_ICON, old, icon);
  }

  @Override public String getDescription() { return description; }
  /**
   * No property change is fired here, unlike the platform class, which fires one for the
   * description.
   */
  @Override public void setDescription(String description) { this.description = description; }
  @Override public boolean isCloseable() { return closeable; }
  @Override public void setCloseable(boolean closeable) { this.closeable = closeable; }
  @Override public boolean isPinned() { return pinned; }

  @Override
  public void setPinned(boolean pinned) {
    boolean old = this.pinned;
    this.pinned = pinned;
    changes.firePropertyChange(PROP_PINNED, old, pinned);
  }

  @Override public boolean isSelected() { return manager != null && manager.isSelected(this); }
  @Override public boolean isValid() { return manager != null && !disposed; }
  @Override public ContentManager getManager() { return manager; }

  public void setManager(ContentManager manager) { this.manager = manager; }

  @Override public void addPropertyChangeListener(PropertyChangeListener listener) { changes.addPropertyChangeListener(listener); }
  @Override public void removePropertyChangeListener(PropertyChangeListener listener) { changes.removePropertyChangeListener(listener); }

  @Override
  public void dispose() {
    disposed = true;
    manager = null;
  }

  @Override
  public String toString() { return "Content(" + displayName + ")"; }
}
