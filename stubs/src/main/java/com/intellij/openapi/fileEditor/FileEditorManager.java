// Stand-in for the IDE platform: the open file editors of a project.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.impl.FileEditorManagerImpl;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public abstract class FileEditorManager {
  public static FileEditorManager getInstance(Project project) { return project.getService(FileEditorManagerImpl.class); }

  public abstract Project getProject();

  /** Opens the descriptor's file in a text editor, with the caret at its place; null when the file has no text editor. */
  public abstract Editor openTextEditor(OpenFileDescriptor descriptor, boolean focusEditor);

  public abstract FileEditor getSelectedEditor(VirtualFile file);

  public abstract FileEditor[] getAllEditors();

  public abstract boolean isFileOpen(VirtualFile file);

  public abstract void closeFile(VirtualFile file);
}
