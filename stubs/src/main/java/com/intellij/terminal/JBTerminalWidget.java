// Stand-in for the IDE platform: the IDE's terminal widget; answers data requests for the console it shows.
package com.intellij.terminal;

import com.intellij.execution.ui.ConsoleView;
import com.intellij.openapi.actionSystem.DataProvider;
import com.intellij.openapi.actionSystem.LangDataKeys;
import com.intellij.openapi.project.Project;
import com.jediterm.terminal.ui.JediTermWidget;

public class JBTerminalWidget extends JediTermWidget implements DataProvider {
  private final Project project;
  private final String terminalTitle;
  private final ConsoleView console;

  public JBTerminalWidget(Project project, String terminalTitle, ConsoleView console) {
    super(80, 24);
    this.project = project;
    this.terminalTitle = terminalTitle;
    this.console = console;
  }

  public Project getProject() { return project; }

  public String getTerminalTitle() { return terminalTitle; }

  @Override
  public Object getData(String dataId) { return LangDataKeys.CONSOLE_VIEW.is(dataId) ? console : null; }
}
