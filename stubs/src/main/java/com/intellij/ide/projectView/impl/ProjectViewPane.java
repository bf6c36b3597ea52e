// Stand-in for the IDE platform: the project view's "Project" pane: the tree of the project's directories and files, from its base directory.
package com.intellij.ide.projectView.impl;

import com.intellij.icons.AllIcons;
import com.intellij.ide.projectView.impl.nodes.PsiDirectoryNode;
import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiManager;
import com.intellij.ui.tree.StructureTreeModel;
import java.util.Enumeration;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

public class ProjectViewPane extends AbstractProjectViewPane {
  public static final String ID = "ProjectPane";

  public ProjectViewPane(Project project) { super(project); }

  @Override
  public String getId() { return ID; }

  @Override
  public String getTitle() { return "Project"; }

  @Override
  public Icon getIcon() { return AllIcons.Nodes.Folder; }

  @Override
  public boolean isDefaultPane(Project project) { return true; }

  /** The tree, made once: its root is the project's base directory. */
  @Override
  public synchronized JComponent createComponent() {
    if (myTree == null) {
      String basePath = myProject.getBasePath();
      VirtualFile base = basePath == null ? null : LocalFileSystem.getInstance().findFileByPath(basePath);
      PsiDirectory dir = base == null ? null : PsiManager.getInstance(myProject).findDirectory(base);
      TreeNode root = dir == null ? new DefaultMutableTreeNode() : new LazyNode(new PsiDirectoryNode(myProject, dir));
      myTree = new JTree(new StructureTreeModel<>(this, root));
    }
    return myTree;
  }

  /** A tree node over a structure node; its children are made when first asked for. */
  private static final class LazyNode extends DefaultMutableTreeNode {
    private boolean childrenMade;

    LazyNode(AbstractTreeNode<?> node) { super(node); }

    private void makeChildren() {
      if (childrenMade) return;
      childrenMade = true;
      AbstractTreeNode<?> node = (AbstractTreeNode<?>)getUserObject();
      for (AbstractTreeNode<?> child : node.getChildren()) {
        child.setParent(node);
        add(new LazyNode(child));
      }
    }

    @Override
    public int getChildCount() {
      makeChildren();
      return super.getChildCount();
    }

    @Override
    public TreeNode getChildAt(int index) {
      makeChildren();
      return super.getChildAt(index);
    }

    @Override
    public int getIndex(TreeNode child) {
      makeChildren();
      return super.getIndex(child);
    }

    @Override
    public Enumeration<TreeNode> children() {
      makeChildren();
      return super.children();
    }

    @Override
    public boolean isLeaf() { return getChildCount() == 0; }
  }
}
