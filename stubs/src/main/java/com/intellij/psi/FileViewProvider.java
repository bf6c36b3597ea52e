// Stand-in for the IDE platform: what a structure file is built from: its virtual file and its document.
package com.intellij.psi;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.vfs.VirtualFile;

public interface FileViewProvider {
  VirtualFile getVirtualFile();

  default Document getDocument() { return FileDocumentManager.getInstance().getDocument(getVirtualFile()); }
}
