// Stand-in for the IDE platform: ties documents to the structure of their files; with no parsing, every document is always committed.
package com.intellij.psi;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public final class PsiDocumentManager {
  private final Project project;

  private PsiDocumentManager(Project project) { this.project = project; }

  /**
   * A new instance on each call; the platform returns one per project.
   */
  public static PsiDocumentManager getInstance(Project project) { return new PsiDocumentManager(project); }

  public PsiFile getPsiFile(Document document) {
    VirtualFile file = FileDocumentManager.getInstance().getFile(document);
    return file == null ? null : PsiManager.getInstance(project).findFile(file);
  }

  /** Structure is not parsed from text here, so there is nothing to bring up to date. */
  public void commitDocument(Document document) { }

  public void commitAllDocuments() { }
}
