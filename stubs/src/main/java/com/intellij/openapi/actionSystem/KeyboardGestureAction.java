// Stand-in for the IDE platform: actions started by a modifier gesture.
package com.intellij.openapi.actionSystem;

public interface KeyboardGestureAction {
  enum ModifierType { dblClick, hold }
}
