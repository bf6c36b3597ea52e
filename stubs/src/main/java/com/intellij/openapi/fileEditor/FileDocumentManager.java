// Stand-in for the IDE platform: the documents of files: loads them, keeps them bound to their files, saves them.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.impl.FileDocumentManagerImpl;
import com.intellij.openapi.vfs.VirtualFile;

public abstract class FileDocumentManager {
  public static FileDocumentManager getInstance() { return ApplicationManager.getApplication().getService(FileDocumentManagerImpl.class); }

  /** The document of a text file, loaded on first request; null for directories, binary and too large files. */
  public abstract Document getDocument(VirtualFile file);

  public abstract Document getCachedDocument(VirtualFile file);

  public abstract VirtualFile getFile(Document document);

  public abstract void saveAllDocuments();

  /** Replaces the document's text with its file's content, dropping unsaved changes. */
  public abstract void reloadFromDisk(Document document);
}
