// Stand-in for the IDE platform: how an action looks (text, icon, enabled, visible) with change listeners.
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.util.Key;
import java.awt.Component;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.HashMap;
import java.util.Map;
import javax.swing.Icon;

/**
 * getText drops every underscore and ampersand, so "a_b" reads "ab", whereas the platform strips
 * only the mnemonic mark.
 */
public final class Presentation implements Cloneable {
  public static final String PROP_TEXT = "text";
  public static final String PROP_DESCRIPTION = "description";
  public static final String PROP_ICON = "icon";
  public static final String PROP_VISIBLE = "visible";
  public static final String PROP_ENABLED = "enabled";

  private PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
  private String text;
  private String description;
  private Icon icon;
  private boolean enabled = true;
  private boolean visible = true;
  private boolean popupGroup;
  private boolean performGroup;
  private Map<Key<?>, Object> clientProperties = new HashMap<>();

  public Presentation() { }

  public Presentation(String text) { this.text = text; }

  public static Presentation newTemplatePresentation() { return new Presentation(); }

  public String getText() { return text == null ? null : text.replace("_", "").replace("&", ""); }

  public String getText(boolean withMnemonic) { return withMnemonic ? text : getText(); }

  public String getTextWithMnemonic() { return text; }

  public void setText(String text) {
    String old = this.text;
    this.text = text;
    changeSupport.firePropertyChange(PROP_TEXT, old, text);
  }

  public String getDescription() { return description; }

  public void setDescription(String description) {
    String old = this.description;
    this.description = description;
    changeSupport.firePropertyChange(PROP_DESCRIPTION, old, description);
  }

  public Icon getIcon() { return icon; }

  public void setIcon(Icon icon) {
    Icon old = this.icon;
    this.icon = icon;
    changeSupport.firePropertyChange(PROP_ICON, old, icon);
  }

  public boolean isEnabled() { return enabled; }

  public void setEnabled(boolean enabled) {
    boolean old = this.enabled;
    this.enabled = enabled;
    changeSupport.firePropertyChange(PROP_ENABLED, old, enabled);
  }

  public boolean isVisible() { return visible; }

  public void setVisible(boolean visible) {
    boolean old = this.visible;
    this.visible = visible;
    changeSupport.firePropertyChange(PROP_VISIBLE, old, visible);
  }

  public boolean isEnabledAndVisible() { return enabled && visible; }

  public void setEnabledAndVisible(boolean value) {
    setEnabled(value);
    setVisible(value);
  }

  public boolean isPopupGroup() { return popupGroup; }

  public void setPopupGroup(boolean popupGroup) { this.popupGroup = popupGroup; }

  public boolean isPerformGroup() { return performGroup; }

  public void setPerformGroup(boolean performGroup) { this.performGroup = performGroup; }

  @SuppressWarnings("unchecked")
  public <T> T getClientProperty(Key<T> key) { return (T)clientProperties.get(key); }

  public <T> void putClientProperty(Key<T> key, T value) {
    Object old = value == null ? clientProperties.remove(key) : clientProperties.put(key, value);
    changeSupport.firePropertyChange(key.toString(), old, value);
  }

  public void addPropertyChangeListener(PropertyChangeListener listener) { changeSupport.addPropertyChangeListener(listener); }

  public void removePropertyChangeListener(PropertyChangeListener listener) { changeSupport.removePropertyChangeListener(listener); }

  /** Copies every property of the other presentation, with the given custom component kept as a client property. */
  public void copyFrom(Presentation other, Component customComponent, boolean forceNullComponent) {
    if (other == this) return;
    setText(other.text);
    setDescription(other.description);
    setIcon(other.icon);
    setEnabled(other.enabled);
    setVisible(other.visible);
    popupGroup = other.popupGroup;
    performGroup = other.performGroup;
    for (Map.Entry<Key<?>, Object> e : other.clientProperties.entrySet()) {
      clientProperties.put(e.getKey(), e.getValue());
    }
    if (customComponent != null || forceNullComponent) clientProperties.put(CUSTOM_COMPONENT, customComponent);
  }

  public void copyFrom(Presentation other) { copyFrom(other, null, false); }

  /** Where copyFrom keeps the custom component of a toolbar action. */
  public static final Key<Component> CUSTOM_COMPONENT = Key.create("customComponent");

  @Override
  public Presentation clone() {
    try {
      Presentation copy = (Presentation)super.clone();
      copy.changeSupport = new PropertyChangeSupport(copy);
      copy.clientProperties = new HashMap<>(clientProperties);
      return copy;
    }
    catch (CloneNotSupportedException e) {
      throw new AssertionError(e);
    }
  }

  @Override
  public String toString() { return text + " (" + description + ")"; }
}
