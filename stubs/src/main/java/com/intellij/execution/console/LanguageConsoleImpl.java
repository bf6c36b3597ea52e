// Stand-in for the IDE platform: a console with an input line: the output editor above, the input editor below.
package com.intellij.execution.console;

import com.intellij.execution.impl.ConsoleViewImpl;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.editor.EditorKind;
import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.editor.impl.DocumentImpl;
import com.intellij.openapi.project.Project;
import java.awt.BorderLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class LanguageConsoleImpl extends ConsoleViewImpl {
  private final EditorEx consoleEditor;
  private final ConsolePromptDecorator promptDecorator = new ConsolePromptDecorator();

  public LanguageConsoleImpl(Project project) {
    super(project, true);
    consoleEditor = (EditorEx)EditorFactory.getInstance().createEditor(new DocumentImpl(""), project, EditorKind.MAIN_EDITOR);
  }

  /** The input editor. */
  public EditorEx getConsoleEditor() { return consoleEditor; }

  public ConsolePromptDecorator getConsolePromptDecorator() { return promptDecorator; }

  @Override
  protected JComponent createCenterComponent(Editor editor) { return new ConsoleEditorsPanel(this); }

  @Override
  public synchronized void dispose() {
    super.dispose();
    EditorFactory.getInstance().releaseEditor(consoleEditor);
  }

  /** Holds the output and the input editor of a console. */
  public static class ConsoleEditorsPanel extends JPanel {
    private final LanguageConsoleImpl console;

    public ConsoleEditorsPanel(LanguageConsoleImpl console) {
      super(new BorderLayout());
      this.console = console;
      add(console.getEditor().getComponent(), BorderLayout.CENTER);
      add(console.getConsoleEditor().getComponent(), BorderLayout.SOUTH);
    }

    public LanguageConsoleImpl getConsole() { return console; }
  }
}
