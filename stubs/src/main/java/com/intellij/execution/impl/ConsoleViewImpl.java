// Stand-in for the IDE platform: a console over a document: holds what was printed, marks each piece with its content type, tells listeners.
package com.intellij.execution.impl;

import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.execution.ui.ObservableConsoleView;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.editor.EditorKind;
import com.intellij.openapi.editor.impl.DocumentImpl;
import com.intellij.openapi.editor.impl.DocumentMarkupModel;
import com.intellij.openapi.editor.markup.HighlighterLayer;
import com.intellij.openapi.editor.markup.HighlighterTargetArea;
import com.intellij.openapi.editor.markup.MarkupModel;
import com.intellij.openapi.editor.markup.RangeHighlighter;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Key;
import java.awt.BorderLayout;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class ConsoleViewImpl extends JPanel implements ConsoleView, ObservableConsoleView {
  public static final Key<Boolean> IS_CONSOLE_DOCUMENT = Key.create("IS_CONSOLE_DOCUMENT");
  public static final Key<ConsoleViewImpl> CONSOLE_VIEW_IN_EDITOR_VIEW = Key.create("CONSOLE_VIEW_IN_EDITOR_VIEW");

  private final Project project;
  private final boolean viewer;
  private final Document document = new DocumentImpl("");
  private final List<ChangeListener> changeListeners = new CopyOnWriteArrayList<>();
  private Editor editor;

  public ConsoleViewImpl(Project project, boolean viewer) {
    super(new BorderLayout());
    this.project = project;
    this.viewer = viewer;
    document.putUserData(IS_CONSOLE_DOCUMENT, true);
  }

  public Project getProject() { return project; }

  /** The output editor; null until the component is first asked for. */
  public Editor getEditor() { return editor; }

  @Override
  public synchronized JComponent getComponent() {
    if (editor == null) {
      editor = EditorFactory.getInstance().createEditor(document, project, null, viewer, EditorKind.MAIN_EDITOR);
      editor.putUserData(CONSOLE_VIEW_IN_EDITOR_VIEW, this);
      add(createCenterComponent(editor), BorderLayout.CENTER);
    }
    return this;
  }

  /** What the console shows around its output editor. */
  protected JComponent createCenterComponent(Editor editor) { return editor.getComponent(); }

  @Override
  public void print(String text, ConsoleViewContentType contentType) {
    // The text goes into the document and listeners are told at once on the calling thread,
    // whereas the platform console buffers printed text and moves it into the document later on
    // the event thread, so getText can lag behind a print there but not here.
    synchronized (this) {
      int start = document.getTextLength();
      document.insertString(start, text);
      MarkupModel markup = DocumentMarkupModel.forDocument(document, project, true);
      RangeHighlighter token = markup.addRangeHighlighter(contentType.getAttributesKey(), start, start + text.length(),
                                                          HighlighterLayer.SYNTAX, HighlighterTargetArea.EXACT_RANGE);
      ConsoleTokenUtil.setTokenType(token, contentType);
    }
    for (ChangeListener listener : changeListeners) listener.textAdded(text, contentType);
  }

  public synchronized String getText() { return document.getText(); }

  public synchronized void clear() {
    MarkupModel markup = DocumentMarkupModel.forDocument(document, project, true);
    for (RangeHighlighter h : markup.getAllHighlighters()) {
      if (ConsoleTokenUtil.getTokenType(h) != null) markup.removeHighlighter(h);
    }
    document.deleteString(0, document.getTextLength());
  }

  @Override
  public void addChangeListener(ChangeListener listener, Disposable parent) {
    changeListeners.add(listener);
    Disposer.register(parent, () -> changeListeners.remove(listener));
  }

  @Override
  public AnAction[] createConsoleActions() {
    // This stub offers only Clear All, whereas the platform console also contributes actions such
    // as soft wraps and scroll to the end.
    return new AnAction[]{new AnAction("Clear All") {
      @Override
      public void actionPerformed(AnActionEvent e) { clear(); }
    }};
  }

  @Override
  public synchronized void dispose() {
    if (editor != null) EditorFactory.getInstance().releaseEditor(editor);
    editor = null;
  }
}
