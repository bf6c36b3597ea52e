// Stand-in for the IDE platform: tree helpers.
package com.intellij.util.ui.tree;

import com.intellij.ide.util.treeView.AbstractTreeNode;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public final class TreeUtil {
  private TreeUtil() { }

  /** The structure node behind a tree node: the node itself, a Swing node's user object, or a path's last node. */
  public static AbstractTreeNode<?> getAbstractTreeNode(Object node) {
    if (node instanceof TreePath path) node = path.getLastPathComponent();
    if (node instanceof DefaultMutableTreeNode swingNode) node = swingNode.getUserObject();
    return node instanceof AbstractTreeNode<?> treeNode ? treeNode : null;
  }
}
