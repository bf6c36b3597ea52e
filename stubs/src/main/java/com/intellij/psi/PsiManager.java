// Stand-in for the IDE platform: the structure elements of a project's files, one per file, made on request.
package com.intellij.psi;

import com.intellij.openapi.components.Service;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.vfs.VirtualFile;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Service(Service.Level.PROJECT)
public final class PsiManager {
  private final Project project;
  private final Map<VirtualFile, PsiFileSystemItem> items = new ConcurrentHashMap<>();

  public PsiManager(Project project) { this.project = project; }

  public static PsiManager getInstance(Project project) { return project.getService(PsiManager.class); }

  public Project getProject() { return project; }

  public PsiFile findFile(VirtualFile file) {
    if (!file.isValid() || file.isDirectory()) return null;
    return (PsiFile)items.computeIfAbsent(file, f -> new FileItem(f));
  }

  public PsiDirectory findDirectory(VirtualFile file) {
    if (!file.isValid() || !file.isDirectory()) return null;
    return (PsiDirectory)items.computeIfAbsent(file, f -> new DirectoryItem(f));
  }

  private abstract class Item extends UserDataHolderBase implements PsiFileSystemItem {
    final VirtualFile file;

    Item(VirtualFile file) { this.file = file; }

    @Override
    public Project getProject() { return project; }

    @Override
    public VirtualFile getVirtualFile() { return file; }

    @Override
    public String getName() { return file.getName(); }

    @Override
    public boolean isValid() { return file.isValid(); }

    @Override
    public void navigate(boolean requestFocus) {
      if (!file.isDirectory()) new com.intellij.openapi.fileEditor.OpenFileDescriptor(project, file, 0).navigate(requestFocus);
    }

    PsiDirectory parentDirectory() { return file.getParent() == null ? null : findDirectory(file.getParent()); }

    @Override
    public String toString() { return getClass().getSimpleName() + ":" + getName(); }
  }

  private final class DirectoryItem extends Item implements PsiDirectory {
    DirectoryItem(VirtualFile file) { super(file); }

    @Override
    public PsiFile getContainingFile() { return null; }

    @Override
    public TextRange getTextRange() { return null; }

    @Override
    public String getText() { return null; }

    @Override
    public boolean canNavigate() { return false; }
  }

  /** A file with no inner structure: its text is the whole of it. */
  private final class FileItem extends Item implements PsiFile, FileViewProvider {
    FileItem(VirtualFile file) { super(file); }

    @Override
    public PsiFile getContainingFile() { return this; }

    @Override
    public PsiDirectory getContainingDirectory() { return parentDirectory(); }

    @Override
    public FileType getFileType() { return file.getFileType(); }

    @Override
    public FileViewProvider getViewProvider() { return this; }

    /**
     * Unlike the platform's file elements, which hold a parsed tree, this text is read from the
     * document on each call, so uncommitted edits show at once, where the platform's file text
     * waits for a commit.
     */
    @Override
    public String getText() {
      Document document = FileDocumentManager.getInstance().getDocument(file);
      return document == null ? "" : document.getText();
    }

    @Override
    public TextRange getTextRange() { return new TextRange(0, getText().length()); }
  }
}
