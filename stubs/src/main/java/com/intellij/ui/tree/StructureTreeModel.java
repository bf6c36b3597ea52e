// Stand-in for the IDE platform: a tree model built from a tree structure; invalidating it makes its listeners reload the tree.
package com.intellij.ui.tree;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import org.jetbrains.concurrency.Promise;
import org.jetbrains.concurrency.Promises;

public class StructureTreeModel<S> extends DefaultTreeModel {
  private final S structure;

  public StructureTreeModel(S structure, TreeNode root) {
    super(root);
    this.structure = structure;
  }

  public S getStructure() { return structure; }

  /** Rebuilds the whole tree: listeners hear its structure changed. */
  public Promise<?> invalidateAsync() {
    // Reloads at once, unlike the platform, which rebuilds in the background.
    reload();
    return Promises.resolvedPromise();
  }
}
