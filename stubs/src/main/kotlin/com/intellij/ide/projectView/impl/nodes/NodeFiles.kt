// Stand-in for the IDE platform: the file a project view node stands for.
package com.intellij.ide.projectView.impl.nodes

import com.intellij.ide.projectView.ProjectViewNode
import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFileSystemItem

/** The node's own file, else the file of its PSI value (the value itself, or the file containing it). */
fun getVirtualFileForNodeOrItsPSI(node: AbstractTreeNode<*>): VirtualFile? {
  (node as? ProjectViewNode<*>)?.virtualFile?.let { return it }
  return when (val value = node.value) {
    is PsiFileSystemItem -> value.virtualFile
    is PsiElement -> value.containingFile?.virtualFile
    else -> null
  }
}
