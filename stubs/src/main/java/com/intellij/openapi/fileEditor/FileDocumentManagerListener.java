// Stand-in for the IDE platform: told around saving documents and reloading them from their files.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.messages.Topic;
import java.util.EventListener;

public interface FileDocumentManagerListener extends EventListener {
  Topic<FileDocumentManagerListener> TOPIC = new Topic<>(FileDocumentManagerListener.class);

  default void beforeDocumentSaving(Document document) { }

  default void afterDocumentSaved(Document document) { }

  default void fileContentReloaded(VirtualFile file, Document document) { }
}
