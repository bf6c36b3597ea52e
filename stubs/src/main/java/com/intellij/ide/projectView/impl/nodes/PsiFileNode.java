// Stand-in for the IDE platform: a project view node for a file; navigating opens it.
package com.intellij.ide.projectView.impl.nodes;

import com.intellij.ide.projectView.PresentationData;
import com.intellij.ide.projectView.ProjectViewNode;
import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import java.util.Collection;
import java.util.List;

/**
 * A leaf for one file: it contains only that file, navigates while the file is valid, and never
 * expands on double click.
 */
public class PsiFileNode extends ProjectViewNode<PsiFile> {
  public PsiFileNode(Project project, PsiFile file) { super(project, file); }

  @Override
  public Collection<? extends AbstractTreeNode<?>> getChildren() { return List.of(); }

  @Override
  protected void update(PresentationData presentation) { presentation.setPresentableText(getValue().getName()); }

  @Override
  public VirtualFile getVirtualFile() { return getValue().getVirtualFile(); }

  @Override
  public boolean contains(VirtualFile file) { return file.equals(getVirtualFile()); }

  @Override
  public boolean canNavigate() { return getValue().isValid(); }

  @Override
  public boolean canNavigateToSource() { return canNavigate(); }

  @Override
  public void navigate(boolean requestFocus) { getValue().navigate(requestFocus); }

  @Override
  public boolean expandOnDoubleClick() { return false; }
}
