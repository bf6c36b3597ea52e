// Stand-in for the IDE platform: a node of the project view, possibly standing for a file.
package com.intellij.ide.projectView;

import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public abstract class ProjectViewNode<T> extends AbstractTreeNode<T> {
  protected ProjectViewNode(Project project, T value) { super(project, value); }

  /** The file the node stands for, if any. */
  public VirtualFile getVirtualFile() { return null; }

  /** Whether the file is under this node. */
  public abstract boolean contains(VirtualFile file);
}
