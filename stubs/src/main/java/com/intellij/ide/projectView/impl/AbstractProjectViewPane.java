// Stand-in for the IDE platform: a pane of the project view (project files, packages, ...): a tree of nodes, with its own id, title and sub-views.
package com.intellij.ide.projectView.impl;

import com.intellij.ide.SelectInContext;
import com.intellij.ide.SelectInTarget;
import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.ActionCallback;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.ui.tree.TreeVisitor;
import com.intellij.util.ui.tree.TreeUtil;
import java.util.List;
import java.util.Objects;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

public abstract class AbstractProjectViewPane {
  protected final Project myProject;
  protected JTree myTree;
  private String subId;

  protected AbstractProjectViewPane(Project project) { myProject = project; }

  public abstract String getId();

  public abstract String getTitle();

  public abstract Icon getIcon();

  public int getWeight() { return 0; }

  public boolean isDefaultPane(Project project) { return false; }

  /** Makes the pane's component: its tree. */
  public abstract JComponent createComponent();

  public String[] getSubIds() { return new String[0]; }

  public String getPresentableSubIdName(String subId) { return subId; }

  public Icon getPresentableSubIdIcon(String subId) { return getIcon(); }

  /** The pane's tree; null until the component is made. */
  public JTree getTree() { return myTree; }

  /** Selects the element, or else the file, in the tree. */
  public void select(Object element, VirtualFile file, boolean requestFocus) { selectWithCallback(element, file, requestFocus); }

  public String getSubId() { return subId; }

  public void setSubId(String subId) { this.subId = subId; }

  /** The PSI elements a tree node stands for. */
  public List<PsiElement> getElementsFromNode(Object node) {
    AbstractTreeNode<?> treeNode = TreeUtil.getAbstractTreeNode(node);
    return treeNode != null && treeNode.getValue() instanceof PsiElement element ? List.of(element) : List.of();
  }

  /** Selects, in the tree, the node for the element or else the file. */
  public ActionCallback selectWithCallback(Object element, VirtualFile file, boolean requestFocus) {
    if (myTree == null) return ActionCallback.REJECTED;
    PsiElement psiElement = element instanceof PsiElement e ? e : null;
    TreeVisitor visitor = createVisitor(psiElement, file);
    // Only rows already shown are searched here, so a node under a collapsed parent is not found;
    // the platform expands the tree to reach it.
    for (int row = 0; row < myTree.getRowCount(); row++) {
      TreePath path = myTree.getPathForRow(row);
      if (visitor.visit(path) == TreeVisitor.Action.INTERRUPT) {
        myTree.setSelectionPath(path);
        if (requestFocus) myTree.requestFocusInWindow();
        return ActionCallback.DONE;
      }
    }
    return ActionCallback.REJECTED;
  }

  /** A target selecting in this pane. */
  public SelectInTarget createSelectInTarget() {
    return new SelectInTarget() {
      @Override
      public boolean canSelect(SelectInContext context) { return context.getVirtualFile() != null; }

      /** Through the project's selector in the project view (a plugin may replace it), else in this pane's own tree. */
      @Override
      public void selectIn(SelectInContext context, boolean requestFocus) {
        SelectInProjectViewImpl selector = myProject.getService(SelectInProjectViewImpl.class);
        if (selector != null) selector.selectCB(AbstractProjectViewPane.this, context.getSelectorInFile(), context.getVirtualFile(), requestFocus);
        else selectWithCallback(context.getSelectorInFile(), context.getVirtualFile(), requestFocus);
      }

      @Override
      public String getToolWindowId() { return "Project"; }
    };
  }

  /** A visitor that stops at the node of the element, or else of the file. */
  public static TreeVisitor createVisitor(PsiElement element, VirtualFile file) {
    return path -> {
      AbstractTreeNode<?> node = TreeUtil.getAbstractTreeNode(path.getLastPathComponent());
      if (node == null) return TreeVisitor.Action.CONTINUE;
      Object value = node.getValue();
      if (element != null && Objects.equals(value, element)) return TreeVisitor.Action.INTERRUPT;
      if (element == null && file != null && value instanceof PsiFileSystemItem item && file.equals(item.getVirtualFile())) {
        return TreeVisitor.Action.INTERRUPT;
      }
      return TreeVisitor.Action.CONTINUE;
    };
  }
}
