// Stand-in for the IDE platform: a project view node for a directory: its subdirectories first, then its files, each by name.
package com.intellij.ide.projectView.impl.nodes;

import com.intellij.icons.AllIcons;
import com.intellij.ide.projectView.PresentationData;
import com.intellij.ide.projectView.ProjectViewNode;
import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

/**
 * Children list subdirectories before files, each ordered by case-sensitive name ("B" before "a");
 * entries without PSI are dropped, and contains adds a trailing slash so "/a/bc" is not under
 * "/a/b".
 */
public class PsiDirectoryNode extends ProjectViewNode<PsiDirectory> {
  public PsiDirectoryNode(Project project, PsiDirectory directory) { super(project, directory); }

  @Override
  public Collection<? extends AbstractTreeNode<?>> getChildren() {
    VirtualFile dir = getVirtualFile();
    VirtualFile[] files = dir == null || !dir.isValid() ? null : dir.getChildren();
    if (files == null) return List.of();
    VirtualFile[] sorted = files.clone();
    Arrays.sort(sorted, Comparator.comparing((VirtualFile f) -> !f.isDirectory()).thenComparing(VirtualFile::getName));
    PsiManager psiManager = PsiManager.getInstance(getProject());
    List<AbstractTreeNode<?>> children = new ArrayList<>();
    for (VirtualFile file : sorted) {
      if (file.isDirectory()) {
        PsiDirectory child = psiManager.findDirectory(file);
        if (child != null) children.add(new PsiDirectoryNode(getProject(), child));
      }
      else {
        PsiFile child = psiManager.findFile(file);
        if (child != null) children.add(new PsiFileNode(getProject(), child));
      }
    }
    return children;
  }

  @Override
  protected void update(PresentationData presentation) {
    presentation.setPresentableText(getValue().getName());
    presentation.setIcon(AllIcons.Nodes.Folder);
  }

  @Override
  public VirtualFile getVirtualFile() { return getValue().getVirtualFile(); }

  @Override
  public boolean contains(VirtualFile file) {
    VirtualFile dir = getVirtualFile();
    return dir != null && (file.getPath() + "/").startsWith(dir.getPath() + "/");
  }
}
