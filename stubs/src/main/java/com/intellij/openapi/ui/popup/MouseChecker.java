// Stand-in for the IDE platform: decides whether a mouse event (leaving a popup) should close it.
package com.intellij.openapi.ui.popup;

import java.awt.event.MouseEvent;

@FunctionalInterface
public interface MouseChecker {
  boolean check(MouseEvent event);
}
