// Stand-in for the IDE platform: told, at once, that a file got its editors.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.fileEditor.ex.FileEditorWithProvider;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.messages.Topic;
import java.util.List;

public interface FileOpenedSyncListener {
  Topic<FileOpenedSyncListener> TOPIC = new Topic<>(FileOpenedSyncListener.class);

  void fileOpenedSync(FileEditorManager source, VirtualFile file, List<FileEditorWithProvider> editorsWithProviders);
}
