/*
 * Routes Project View selection for one client session to that session's BackendProjectViewHost
 * instead of selecting in a local tree.
 */
package com.jetbrains.rdserver.projectView

import com.intellij.ide.projectView.impl.AbstractProjectViewPane
import com.intellij.ide.projectView.impl.SelectInProjectViewImpl
import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.util.ActionCallback
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import kotlinx.coroutines.CoroutineScope

/**
 * Backend implementation of [SelectInProjectViewImpl] that forwards selection to [BackendProjectViewHost].
 */
class BackendSelectInProjectView(private val session: ClientProjectSession, coroutineScope: CoroutineScope) :
  SelectInProjectViewImpl(session.project, coroutineScope) {
  override fun selectCB(
    pane: AbstractProjectViewPane,
    element: Any?,
    file: VirtualFile?,
    requestFocus: Boolean,
  ): ActionCallback {
    // A tree node is unwrapped to its value first. The result is then cast to PsiElement, so any
    // non-PSI element reaches the host as null together with the file. The host's ActionCallback
    // is returned unchanged.
    return BackendProjectViewHost.getInstance(session)
      .select(pane.id, ((element as? AbstractTreeNode<*>)?.value ?: element) as? PsiElement, file, requestFocus)
  }
}
