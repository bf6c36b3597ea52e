// Stand-in for the IDE platform: a text field backed by an editor over a document; the editor is made when first asked for.
package com.intellij.ui;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.project.Project;
import java.awt.BorderLayout;
import javax.swing.JPanel;

public class EditorTextField extends JPanel {
  private final Document document;
  private final Project project;
  private final boolean viewer;
  private Editor editor;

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

  /** The field's editor (of no particular kind); made now if asked to, else null until then. */
  public Editor getEditor(boolean initializeIfNeeded) {
    if (editor == null && initializeIfNeeded) {
      editor = EditorFactory.getInstance().createEditor(document, project, null, viewer, null);
      add(editor.getComponent(), BorderLayout.CENTER);
    }
    return editor;
  }

  public Editor getEditor() { return editor; }

  /** Gives the editor back to the factory; a later getEditor(true) makes a new one. */
  public void releaseEditor() {
    if (editor == null) return;
    remove(editor.getComponent());
    EditorFactory.getInstance().releaseEditor(editor);
    editor = null;
  }
}
