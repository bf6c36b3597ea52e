/*
 * Publishes action data for the project view selection of a remote client session. It takes the
 * session and selected nodes from the snapshot and fills the DataSink with IDE view, clipboard,
 * delete, selection, navigation, file, PSI and module keys. Most values are computed lazily from
 * the selected ProjectViewNode list through psiItems, which maps each node to a file or directory.
 * Clipboard and delete providers are only supplied when the client has file write access. The
 * delete provider is picked per selection, choosing between module deletion and a backend element
 * deleter.
 */
package com.jetbrains.rdserver.projectView.providers

import com.intellij.ide.CopyPasteDelegator
import com.intellij.ide.DeleteProvider
import com.intellij.ide.projectView.ProjectViewNode
import com.intellij.ide.projectView.impl.ModuleGroup
import com.intellij.ide.projectView.impl.ProjectRootsUtil
import com.intellij.ide.projectView.impl.moduleContext
import com.intellij.ide.projectView.impl.moduleContexts
import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataSink
import com.intellij.openapi.actionSystem.DataSnapshot
import com.intellij.openapi.actionSystem.LangDataKeys
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.module.ModuleGrouper
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.module.UnloadedModuleDescription
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ui.configuration.actions.ModuleDeleteProvider
import com.intellij.pom.Navigatable
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiFileSystemItem
import com.intellij.psi.util.PsiUtilCore
import com.jetbrains.rdserver.actions.BackendActionDataProvider
import com.jetbrains.rdserver.actions.BackendDataKeys
import com.jetbrains.rdserver.actions.timestamps.BackendProjectViewSelection
import com.jetbrains.rdserver.permissions.ClientPermissionManager
import com.jetbrains.rdserver.projectView.BackendIdeView
import javax.swing.JPanel

class BackendProjectViewDataProvider : BackendActionDataProvider {
    override fun dataSnapshot(sink: DataSink, snapshot: DataSnapshot) {
        // Without a session or a selection, nothing is put into the sink.
        val session = snapshot.get(BackendDataKeys.PROJECT_SESSION) ?: return
        val selection = snapshot.get(BackendDataKeys.PROJECT_VIEW_SELECTION) ?: return
        // Nodes that are not ProjectViewNode are dropped, and an empty result becomes null, so
        // every key below yields null rather than an empty array when nothing usable is selected.
        val selectedNodes = selection.getNodes(session).mapNotNull { it as? ProjectViewNode<*> }.takeIf { it.isNotEmpty() }

        val project = session.project
        // The delegator gets a fresh JPanel as its component, and its selected elements come from
        // the snapshot selection instead of any Swing focus.
        val myCopyPasteDelegator = object : CopyPasteDelegator(project, JPanel()) {
            override fun getSelectedElements(dataContext: DataContext): Array<PsiFileSystemItem> {
                return psiItems(selectedNodes).orEmpty().toTypedArray()
            }
        }

        sink.set(LangDataKeys.IDE_VIEW, BackendIdeView { psiItems(selectedNodes) })

        // The permission check runs now, while the snapshot is built, so later clipboard actions
        // use the access level held at this moment.
        sink.set(PlatformDataKeys.COPY_PROVIDER, withCheckingPermissions(session) { myCopyPasteDelegator.copyProvider })
        sink.set(PlatformDataKeys.CUT_PROVIDER, withCheckingPermissions(session) { myCopyPasteDelegator.cutProvider })
        sink.set(PlatformDataKeys.PASTE_PROVIDER, withCheckingPermissions(session) { myCopyPasteDelegator.pasteProvider })
        sink.set(PlatformDataKeys.DELETE_ELEMENT_PROVIDER, withCheckingPermissions(session) { deleteProvider(session, selectedNodes) })
        // This is only set for a single selection, because singleOrNull gives null for two or more
        // nodes.
        sink.set(PlatformCoreDataKeys.SELECTED_ITEM, selectedNodes?.singleOrNull())
        sink.set(PlatformCoreDataKeys.SELECTED_ITEMS, selectedNodes?.toTypedArray())
        @Suppress("USELESS_CAST")
        sink.lazy(CommonDataKeys.NAVIGATABLE_ARRAY) {
            selectedNodes?.toTypedArray() as Array<Navigatable>?
        }

        sink.lazy(PlatformDataKeys.VIRTUAL_FILE_ARRAY) {
            psiItems(selectedNodes)?.map { it.virtualFile }?.toTypedArray()
        }
        sink.lazy(CommonDataKeys.VIRTUAL_FILE) {
            psiItems(selectedNodes)?.firstOrNull()?.virtualFile
        }

        sink.lazy(LangDataKeys.PSI_ELEMENT_ARRAY) {
            selectedNodes?.mapNotNull { it.value as? PsiElement }?.toTypedArray()
        }
        sink.lazy(LangDataKeys.PSI_ELEMENT) {
            selectedNodes?.mapNotNull { it.value as? PsiElement }?.firstOrNull()
        }

        // The first selected directory wins; otherwise the containing directory of the first
        // selected file that has one is used. For example, with a.txt in src and directory lib
        // selected, the target is lib.
        sink.lazy(LangDataKeys.PASTE_TARGET_PSI_ELEMENT) {
            psiItems(selectedNodes)?.filterIsInstance<PsiDirectory>()?.firstOrNull()
                ?: psiItems(selectedNodes)?.mapNotNull { psiFileSystemItem -> (psiFileSystemItem as? PsiFile)?.containingDirectory }?.firstOrNull()
        }
        sink.lazy(PlatformCoreDataKeys.MODULE) {
            // A module is reported only when every resolvable item belongs to the same module;
            // items from two modules collapse to null.
            psiItems(selectedNodes)?.mapNotNull { psiItem -> ModuleUtilCore.findModuleForPsiElement(psiItem) }?.distinct()?.singleOrNull()
        }

        sink.lazyNull(LangDataKeys.MODULE_CONTEXT)
        sink.lazy(LangDataKeys.MODULE_CONTEXT) {
            selectedNodes?.singleOrNull()?.let { moduleContext(session.project, it.value) }
        }
        sink.lazy(LangDataKeys.MODULE_CONTEXT_ARRAY) {
            moduleContexts(session.project, selectedNodes?.mapNotNull { it.value }?.toTypedArray() ?: emptyArray()).toTypedArray()
        }
        // This ignores the selection and builds one group per project module, each keyed by that
        // module's file path.
        sink.lazy(ModuleGroup.ARRAY_DATA_KEY) {
            val allModules = ModuleGrouper.instanceFor(session.project).allModules
            allModules.map { ModuleGroup(listOf(it.moduleFilePath)) }.toTypedArray()
        }
    }

    /**
     * Without write access the getter is never invoked and null is returned, which leaves the
     * provider key empty.
     */
    private fun <T> withCheckingPermissions(session: ClientProjectSession, getter: () -> T): T? {
        if (ClientPermissionManager.getInstance(session).hasFileWriteAccess()) {
            return getter()
        }
        return null
    }

    /**
     * Only directories are checked; each one that is the content root of an unloaded module
     * contributes that module's description, and all others are skipped.
     */
    private fun getUnloadedModules(project: Project, psiItems: List<PsiFileSystemItem>): List<UnloadedModuleDescription> =
        psiItems.filterIsInstance<PsiDirectory>().mapNotNull { psiFileSystemItem ->
            ProjectRootsUtil.findUnloadedModuleByContentRoot(psiFileSystemItem.virtualFile, project)?.let { moduleName ->
                ModuleManager.getInstance(project).getUnloadedModuleDescription(moduleName)
            }
        }

    /**
     * Resolution order is the node value itself if it is a file-system item, then the containing
     * file of any other PSI element, then the node's virtual file resolved to PSI; anything else
     * yields null.
     */
    private fun findPsiFileSystemItem(node: AbstractTreeNode<*>): PsiFileSystemItem? {
        val element = node.value
        if (element is PsiFileSystemItem) {
            return element
        }
        if (element is PsiElement) {
            return element.containingFile
        }
        val projectViewNode = node as? ProjectViewNode<*>
        val virtualFile = projectViewNode?.virtualFile
        if (virtualFile != null) {
            return PsiUtilCore.findFileSystemItem(projectViewNode.project, virtualFile)
        }
        return null
    }

    private fun psiItems(nodes: List<ProjectViewNode<*>>?): List<PsiFileSystemItem>? {
        // If no node resolves to a file-system item, the result is null, the same as having no
        // selection.
        return nodes?.mapNotNull {
            findPsiFileSystemItem(it)
        }?.ifEmpty { null }
    }

    private fun deleteProvider(
        session: ClientProjectSession,
        nodes: List<ProjectViewNode<*>>?,
    ): DeleteProvider {
        // A null selection becomes an empty list here, so both module checks come out empty and
        // the backend element deleter is chosen.
        val psiItems = psiItems(nodes).orEmpty()
        val project = session.project
        val moduleContexts = moduleContexts(project, psiItems.toTypedArray())
        val unloadedModules = getUnloadedModules(session.project, psiItems)
        // ModuleDeleteProvider is used as soon as the selection yields a module context or the
        // content root of an unloaded module; otherwise plain element deletion applies.
        return if (moduleContexts.isEmpty() && unloadedModules.isEmpty()) BackendProjectViewDeleteElementProvider
        else ModuleDeleteProvider.getInstance()
    }
}
