// Stand-in for the IDE platform: drops on the project view's tree: moving or copying the dropped files and directories into the target directory.
package com.intellij.ide.projectView.impl;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileSystemItem;
import java.nio.file.Files;
import java.nio.file.Path;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

public abstract class ProjectViewDropTarget {
  private static final Logger LOG = Logger.getInstance(ProjectViewDropTarget.class);

  /** What is dropped where: the dropped elements, and the element dropped on, else the tree path dropped on. */
  public static final class DropContext {
    private final PsiElement[] sourceElements;
    private final PsiElement targetElement;
    private final TreePath targetPath;

    public DropContext(PsiElement[] sourceElements, PsiElement targetElement, TreePath targetPath) {
      this.sourceElements = sourceElements;
      this.targetElement = targetElement;
      this.targetPath = targetPath;
    }

    public PsiElement[] getSourceElements() { return sourceElements; }

    public PsiElement getTargetElement() { return targetElement; }

    public TreePath getTargetPath() { return targetPath; }
  }

  public interface DropHandler {
    void doDrop(DropContext context);
  }

  protected final JTree myTree;
  protected final Project myProject;

  protected ProjectViewDropTarget(JTree tree, Project project) {
    myTree = tree;
    myProject = project;
  }

  /** The element that a path of the tree stands for. */
  protected abstract PsiElement getPsiElement(TreePath path);

  /** The module that an element belongs to. */
  protected abstract Module getModule(PsiElement element);

  /** Moves the dropped files and directories into the target directory. */
  public DropHandler createMoveHandler() { return context -> transfer(context, true); }

  /** Copies the dropped files and directories into the target directory. */
  public DropHandler createCopyHandler() { return context -> transfer(context, false); }

  /** Through the file system, whose operation handlers may refuse by throwing. */
  private void transfer(DropContext context, boolean move) {
    PsiElement target = context.getTargetElement();
    if (target == null && context.getTargetPath() != null) target = getPsiElement(context.getTargetPath());
    PsiDirectory directory = target instanceof PsiDirectory dir ? dir : target instanceof PsiFile file ? file.getContainingDirectory() : null;
    if (directory == null || directory.getVirtualFile() == null) return;
    VirtualFile targetDir = directory.getVirtualFile();
    ApplicationManager.getApplication().runWriteAction(() -> {
      for (PsiElement element : context.getSourceElements()) {
        if (!(element instanceof PsiFileSystemItem item) || item.getVirtualFile() == null) continue;
        VirtualFile source = item.getVirtualFile();
        Path destination = targetDir.toNioPath().resolve(source.getName());
        // Dropping into its own place or below itself, or onto an existing name, does nothing
        if (destination.startsWith(source.toNioPath()) || Files.exists(destination)) continue;
        try {
          // Moves or copies the virtual file directly, where the platform sends drops through its
          // move and copy refactorings.
          if (move) source.move(this, targetDir);
          else source.copy(this, targetDir, source.getName());
        }
        catch (Exception e) {
          LOG.warn("Cannot " + (move ? "move " : "copy ") + source + " to " + targetDir, e);
        }
      }
    });
  }
}
