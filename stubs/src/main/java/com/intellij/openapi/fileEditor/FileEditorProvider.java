// Stand-in for the IDE platform: creates the file editors of one kind for the files it accepts.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public interface FileEditorProvider {
  ExtensionPointName<FileEditorProvider> EP_FILE_EDITOR_PROVIDER = new ExtensionPointName<>("com.intellij.fileEditorProvider", FileEditorProvider.class);

  boolean accept(Project project, VirtualFile file);

  FileEditor createEditor(Project project, VirtualFile file);

  String getEditorTypeId();

  FileEditorPolicy getPolicy();
}
