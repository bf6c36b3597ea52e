// Stand-in for the IDE platform: which property of a tool window changed.
package com.intellij.toolWindow;

public enum ToolWindowProperty { TITLE, ICON, AVAILABLE, STRIPE_TITLE, SHOW_STRIPE_BUTTON }
