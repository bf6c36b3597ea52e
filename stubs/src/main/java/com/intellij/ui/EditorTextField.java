// Stand-in for the IDE platform: a text field backed by an editor over a document; the editor is made when first asked for.
package com.intellij.ui;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.editor.EditorKind;
import com.intellij.openapi.project.Project;
import java.awt.BorderLayout;
import javax.swing.JPanel;

public class EditorTextField extends JPanel {
  private final Document document;
  private final Project project;
  private final boolean viewer;
  private EditorEx editor;

  /**
   * In this stub the editor is made only by getEditor(true), while the platform field makes it
   * when added to a shown hierarchy.
   */
  public EditorTextField(Document document, Project project, boolean isViewer) {
    super(new BorderLayout());
    this.document = document;
    this.project = project;
    this.viewer = isViewer;
  }

  public Document getDocument() { return document; }

  public Project getProject() { return project; }

  public boolean isViewer() { return viewer; }

  public String getText() { return document.getText(); }

  /** The field's editor, a main editor over its document; made now if asked to, else null until then. */
  public EditorEx getEditor(boolean initializeIfNeeded) {
    if (editor == null && initializeIfNeeded) {
      editor = (EditorEx)EditorFactory.getInstance().createEditor(document, project, null, viewer, EditorKind.MAIN_EDITOR);
      add(editor.getComponent(), BorderLayout.CENTER);
    }
    return editor;
  }

  public EditorEx getEditor() { return editor; }

  /** The field's editor is given back when [parent] is disposed. */
  public void setDisposedWith(Disposable parent) { Disposer.register(parent, this::releaseEditor); }

  /** Gives the editor back to the factory; a later getEditor(true) makes a new one. */
  public void releaseEditor() {
    if (editor == null) return;
    remove(editor.getComponent());
    EditorFactory.getInstance().releaseEditor(editor);
    editor = null;
  }
}
