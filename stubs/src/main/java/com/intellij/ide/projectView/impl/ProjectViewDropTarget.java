// Stand-in for the IDE platform: drops on the project view's tree: moving or copying the dropped files and directories into the target directory.
package com.intellij.ide.projectView.impl;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileSystemItem;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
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

  private void transfer(DropContext context, boolean move) {
    PsiElement target = context.getTargetElement();
    if (target == null && context.getTargetPath() != null) target = getPsiElement(context.getTargetPath());
    PsiDirectory directory = target instanceof PsiDirectory dir ? dir : target instanceof PsiFile file ? file.getContainingDirectory() : null;
    if (directory == null || directory.getVirtualFile() == null) return;
    Path targetDir = directory.getVirtualFile().toNioPath();
    List<VirtualFile> moved = new ArrayList<>();
    ApplicationManager.getApplication().runWriteAction(() -> {
      for (PsiElement element : context.getSourceElements()) {
        if (!(element instanceof PsiFileSystemItem item) || item.getVirtualFile() == null) continue;
        Path source = item.getVirtualFile().toNioPath();
        Path destination = targetDir.resolve(source.getFileName().toString());
        // Dropping into its own place or below itself, or onto an existing name, does nothing
        if (destination.startsWith(source) || Files.exists(destination)) continue;
        try {
          if (move) {
            Files.move(source, destination);
            moved.add(item.getVirtualFile());
          }
          else {
            copyTree(source, destination);
          }
        }
        catch (IOException e) {
          LOG.warn("Cannot " + (move ? "move " : "copy ") + source + " to " + targetDir, e);
        }
      }
      // The file system hears that the moved files are gone from their old places
      LocalFileSystem.getInstance().refreshFiles(moved, true);
    });
  }

  private static void copyTree(Path source, Path destination) throws IOException {
    if (!Files.isDirectory(source)) {
      Files.copy(source, destination);
      return;
    }
    Files.createDirectory(destination);
    try (Stream<Path> children = Files.list(source)) {
      for (Path child : (Iterable<Path>)children::iterator) copyTree(child, destination.resolve(child.getFileName().toString()));
    }
  }
}
