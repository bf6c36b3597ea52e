// Stand-in for the IDE platform: a tree model over another one whose nodes may load in the background (here all are at hand), that visitors can search.
package com.intellij.ui.tree;

import com.intellij.openapi.Disposable;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import org.jetbrains.concurrency.Promise;
import org.jetbrains.concurrency.Promises;

public class AsyncTreeModel implements TreeModel {
  private final TreeModel model;

  public AsyncTreeModel(TreeModel model, Disposable parent) { this.model = model; }

  public TreeModel getModel() { return model; }

  /** Whether nodes are still loading; none are here. */
  public boolean isProcessing() { return false; }

  /** Walks the tree depth-first with the visitor; gives the path where it interrupted, or null. */
  public Promise<TreePath> accept(TreeVisitor visitor, boolean allowLoading) {
    Object root = model.getRoot();
    return Promises.resolvedPromise(root == null ? null : find(new TreePath(root), visitor));
  }

  private TreePath find(TreePath path, TreeVisitor visitor) {
    TreeVisitor.Action action = visitor.visit(path);
    if (action == TreeVisitor.Action.INTERRUPT) return path;
    return action == TreeVisitor.Action.CONTINUE ? findBelow(path, visitor) : null;
  }

  private TreePath findBelow(TreePath path, TreeVisitor visitor) {
    Object node = path.getLastPathComponent();
    for (int i = 0; i < model.getChildCount(node); i++) {
      TreePath childPath = path.pathByAddingChild(model.getChild(node, i));
      TreeVisitor.Action action = visitor.visit(childPath);
      if (action == TreeVisitor.Action.INTERRUPT) return childPath;
      if (action == TreeVisitor.Action.SKIP_SIBLINGS) break;
      if (action == TreeVisitor.Action.CONTINUE) {
        TreePath found = findBelow(childPath, visitor);
        if (found != null) return found;
      }
    }
    return null;
  }

  @Override
  public Object getRoot() { return model.getRoot(); }

  @Override
  public Object getChild(Object parent, int index) { return model.getChild(parent, index); }

  @Override
  public int getChildCount(Object parent) { return model.getChildCount(parent); }

  @Override
  public boolean isLeaf(Object node) { return model.isLeaf(node); }

  @Override
  public void valueForPathChanged(TreePath path, Object newValue) { model.valueForPathChanged(path, newValue); }

  @Override
  public int getIndexOfChild(Object parent, Object child) { return model.getIndexOfChild(parent, child); }

  @Override
  public void addTreeModelListener(TreeModelListener l) { model.addTreeModelListener(l); }

  @Override
  public void removeTreeModelListener(TreeModelListener l) { model.removeTreeModelListener(l); }
}
