// Stand-in for the IDE platform: adds Swing listeners that are removed with a disposable.
package com.intellij.util.ui;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import java.awt.Component;
import java.beans.PropertyChangeListener;

public final class EventListeners {
  public static void addPropertyChangeListener(Component component, Disposable parent, String propertyName, PropertyChangeListener listener) {
    component.addPropertyChangeListener(propertyName, listener);
    Disposer.register(parent, () -> component.removePropertyChangeListener(propertyName, listener));
  }
}
