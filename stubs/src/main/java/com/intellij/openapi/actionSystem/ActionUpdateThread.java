// Stand-in for the IDE platform: the thread an action's update runs on.
package com.intellij.openapi.actionSystem;

public enum ActionUpdateThread { BGT, EDT }
