// Stand-in for the IDE platform: the structure tool window component; its PSI listener fires on every text change in the project's editors.
package com.intellij.ide.structureView.newStructureView;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.editor.event.EditorFactoryEvent;
import com.intellij.openapi.editor.event.EditorFactoryListener;
import com.intellij.openapi.project.Project;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public final class StructureViewComponent {
  private StructureViewComponent() { }

  /** Calls back after every change of a document shown in an editor of the project, until the disposable goes. */
  public static void registerPsiListener(Project project, Disposable disposable, Runnable onChange) {
    Set<Document> listened = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));
    // Listens to document changes, where the platform listens to PSI tree changes.
    DocumentListener listener = new DocumentListener() {
      @Override
      public void documentChanged(DocumentEvent event) { onChange.run(); }
    };
    EditorFactoryListener editors = new EditorFactoryListener() {
      @Override
      public void editorCreated(EditorFactoryEvent event) {
        Editor editor = event.getEditor();
        if (editor.getProject() == project && listened.add(editor.getDocument())) editor.getDocument().addDocumentListener(listener, disposable);
      }
    };
    EditorFactory.getInstance().addEditorFactoryListener(editors, disposable);
    for (Editor editor : EditorFactory.getInstance().getAllEditors()) {
      if (editor.getProject() == project && listened.add(editor.getDocument())) editor.getDocument().addDocumentListener(listener, disposable);
    }
  }
}
