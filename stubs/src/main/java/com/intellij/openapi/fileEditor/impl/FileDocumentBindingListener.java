// Stand-in for the IDE platform: told when a document gets bound to a file or unbound from it.
package com.intellij.openapi.fileEditor.impl;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.messages.Topic;

public interface FileDocumentBindingListener {
  Topic<FileDocumentBindingListener> TOPIC = new Topic<>(FileDocumentBindingListener.class);

  void fileDocumentBindingChanged(Document document, VirtualFile oldFile, VirtualFile file);
}
