// Stand-in for the IDE platform: hears that a breadcrumbs panel was added to a file editor.
package com.intellij.xml.breadcrumbs;

import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.util.messages.Topic;

public interface BreadcrumbsInitListener {
  Topic<BreadcrumbsInitListener> TOPIC = new Topic<>(BreadcrumbsInitListener.class);

  void breadcrumbsPanelRegistered(BreadcrumbsPanel wrapper, FileEditor fileEditor, FileEditorManager manager);
}
