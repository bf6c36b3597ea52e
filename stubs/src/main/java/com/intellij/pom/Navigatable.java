// Stand-in for the IDE platform: something that can be navigated to.
package com.intellij.pom;

public interface Navigatable {
  void navigate(boolean requestFocus);

  default boolean canNavigate() { return true; }

  default boolean canNavigateToSource() { return canNavigate(); }

  /** The navigation to this, worked out ahead; null when it cannot be navigated to. */
  default com.intellij.platform.backend.navigation.NavigationRequest navigationRequest() {
    return canNavigate() ? com.intellij.platform.backend.navigation.NavigationRequest.rawRequest(this) : null;
  }
}
