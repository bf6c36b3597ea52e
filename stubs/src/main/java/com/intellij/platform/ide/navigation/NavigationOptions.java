// Stand-in for the IDE platform: how a navigation goes: with focus or not, in a split to the right or not.
package com.intellij.platform.ide.navigation;

public final class NavigationOptions {
  private static final NavigationOptions DEFAULT = new NavigationOptions(true, false);

  private final boolean requestFocus;
  private final boolean openInRightSplit;

  private NavigationOptions(boolean requestFocus, boolean openInRightSplit) {
    this.requestFocus = requestFocus;
    this.openInRightSplit = openInRightSplit;
  }

  /** Focus the place navigated to, in the current split. */
  public static NavigationOptions defaultOptions() { return DEFAULT; }

  public NavigationOptions requestFocus(boolean value) { return new NavigationOptions(value, openInRightSplit); }

  public NavigationOptions openInRightSplit(boolean value) { return new NavigationOptions(requestFocus, value); }

  public boolean getRequestFocus() { return requestFocus; }

  public boolean getOpenInRightSplit() { return openInRightSplit; }
}
