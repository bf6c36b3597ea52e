// Stand-in for the IDE platform: the view of one build: a console, shown from the start, with the build's output.
package com.intellij.build;

import com.intellij.build.events.BuildEvent;
import com.intellij.build.events.OutputBuildEvent;
import com.intellij.execution.impl.ConsoleViewImpl;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.openapi.project.Project;

public class BuildView {
  private final ConsoleViewImpl consoleView;

  /** The view shows its console from the build's start on, as the build tool window does. */
  public BuildView(Project project) {
    consoleView = new ConsoleViewImpl(project, true);
    consoleView.getComponent();
  }

  public ConsoleView getConsoleView() { return consoleView; }

  void onEvent(BuildEvent event) {
    if (event instanceof OutputBuildEvent) {
      consoleView.print(event.getMessage(), ((OutputBuildEvent)event).isStdOut() ? ConsoleViewContentType.NORMAL_OUTPUT : ConsoleViewContentType.ERROR_OUTPUT);
    }
  }
}
