// Stand-in for the IDE platform: tracks the editors created for a project and publishes them as the active ones.
package com.intellij.codeInsight.daemon.impl;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.editor.event.EditorFactoryEvent;
import com.intellij.openapi.editor.event.EditorFactoryListener;
import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.List;

/**
 * In this stub, every editor created for the project counts as active until it is released. The
 * platform counts only the editors shown in its focused window.
 */
@Service(Service.Level.PROJECT)
public class EditorTrackerImpl extends EditorTracker implements Disposable {
  private final Project project;
  private final List<Editor> activeEditors = new ArrayList<>();

  public EditorTrackerImpl(Project project) {
    this.project = project;
    EditorFactory.getInstance().addEditorFactoryListener(new EditorFactoryListener() {
      @Override
      public void editorCreated(EditorFactoryEvent event) {
        Editor editor = event.getEditor();
        if (editor.getProject() == project) createEditorImpl(editor, project);
      }

      @Override
      public void editorReleased(EditorFactoryEvent event) {
        Editor editor = event.getEditor();
        if (editor.getProject() == project) editorReleasedImpl(editor, project);
      }
    }, this);
  }

  public Project getProject() { return project; }

  protected void createEditorImpl(Editor editor, Project project) {
    List<Editor> editors;
    synchronized (activeEditors) {
      activeEditors.add(editor);
      editors = new ArrayList<>(activeEditors);
    }
    project.getMessageBus().syncPublisher(EditorTrackerListener.TOPIC).activeEditorsChanged(editors);
  }

  protected void editorReleasedImpl(Editor editor, Project project) {
    List<Editor> editors;
    synchronized (activeEditors) {
      if (!activeEditors.remove(editor)) return;
      editors = new ArrayList<>(activeEditors);
    }
    project.getMessageBus().syncPublisher(EditorTrackerListener.TOPIC).activeEditorsChanged(editors);
  }

  @Override
  public List<Editor> getActiveEditors() {
    synchronized (activeEditors) {
      return new ArrayList<>(activeEditors);
    }
  }

  @Override
  public void dispose() { }
}
