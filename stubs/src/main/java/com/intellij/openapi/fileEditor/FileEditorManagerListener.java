// Stand-in for the IDE platform: told when files are opened, closed or selected in editors.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.fileEditor.ex.FileEditorWithProvider;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.messages.Topic;
import java.util.EventListener;
import java.util.List;

public interface FileEditorManagerListener extends EventListener {
  Topic<FileEditorManagerListener> FILE_EDITOR_MANAGER = new Topic<>("file editor events", FileEditorManagerListener.class, Topic.BroadcastDirection.TO_PARENT);

  default void fileOpened(FileEditorManager source, VirtualFile file) { }

  default void fileOpenedSync(FileEditorManager source, VirtualFile file, List<FileEditorWithProvider> editorsWithProviders) { }

  default void fileClosed(FileEditorManager source, VirtualFile file) { }

  default void selectionChanged(FileEditorManagerEvent event) { }

  interface Before extends EventListener {
    Topic<Before> FILE_EDITOR_MANAGER = new Topic<>("file editor before events", Before.class);

    default void beforeFileOpened(FileEditorManager source, VirtualFile file) { }

    default void beforeFileClosed(FileEditorManager source, VirtualFile file) { }
  }
}
