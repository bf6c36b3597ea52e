// Stand-in for the IDE platform: the breadcrumbs panel of a text file editor; creating it registers it with the project's listeners.
package com.intellij.xml.breadcrumbs;

import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.TextEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;

public class BreadcrumbsXmlWrapper extends BreadcrumbsPanel {
  public BreadcrumbsXmlWrapper(TextEditor fileEditor) {
    super(fileEditor.getEditor());
    Disposer.register(fileEditor, this);
    Project project = fileEditor.getEditor().getProject();
    if (project != null) {
      project.getMessageBus().syncPublisher(BreadcrumbsInitListener.TOPIC)
        .breadcrumbsPanelRegistered(this, fileEditor, FileEditorManager.getInstance(project));
    }
  }
}
