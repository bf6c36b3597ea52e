// Stand-in for the IDE platform: ids of the IDE's own tool windows.
package com.intellij.openapi.wm;

public interface ToolWindowId {
  String PROJECT_VIEW = "Project";
  String SERVICES = "Services";
  String RUN = "Run";
  String FIND = "Find";
}
