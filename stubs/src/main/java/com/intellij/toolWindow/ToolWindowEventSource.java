// Stand-in for the IDE platform: what made a tool window change state.
package com.intellij.toolWindow;

public enum ToolWindowEventSource { StripeButton, ToolWindowHeader, ActivateActionMenu, CloseAction, HideOnShowOther, ToolWindowsWidget }
