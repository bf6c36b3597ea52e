/*
 * Publishes the IDE's project view panes to a remote client session's protocol model and routes
 * the client's requests back to them. Once a task queued on the tool window manager runs while the
 * service lifetime is still alive, it finds the "Project" tool window, keeps it force-shown for
 * that lifetime, and registers two kinds of panes. Panes from BackendProjectPaneProvider
 * extensions become async panes with a binding stored per pane id. The remaining IDE panes are
 * converted into UI control models. Selection, node lookup and readiness waits consult those
 * bindings first, and select alone falls back to the IDE pane.
 */
package com.jetbrains.rdserver.projectView

import com.intellij.ide.projectView.ProjectView
import com.intellij.ide.projectView.impl.AbstractProjectViewPane
import com.intellij.ide.projectView.impl.ProjectViewImpl
import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSession
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.roots.ProjectRootManager
import com.intellij.openapi.util.ActionCallback
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.psi.PsiElement
import com.intellij.ui.tree.TreeVisitor
import com.intellij.ui.viewModel.extraction.ProjectViewPaneExtractorMode
import com.intellij.ui.viewModel.extraction.ProjectViewPaneModelExtractor
import com.intellij.util.ui.UIUtil
import com.jetbrains.codeWithMe.model.RdPaneSubId
import com.jetbrains.codeWithMe.model.RdProjectViewAsyncPane
import com.jetbrains.codeWithMe.model.RdProjectViewBePane
import com.jetbrains.codeWithMe.model.RdProjectViewPaneBase
import com.jetbrains.codeWithMe.model.getProjectViewModel
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.ui.icons.toModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.reactive.adviseNotNull
import com.jetbrains.rd.util.threading.SynchronousScheduler
import com.jetbrains.rdserver.core.getProtocolModel
import com.jetbrains.rdserver.toolWindow.BackendServerToolWindowManager
import com.jetbrains.rdserver.ui.converters.toBeModel
import com.jetbrains.rdserver.ui.converters.toDirectTransferModel
import com.jetbrains.rdserver.ui.converters.TrackOptions
import kotlinx.coroutines.CoroutineScope
import java.io.File
import javax.swing.JComponent

/**
 * Handles the part of view project model coming from the backend
 */
class BackendProjectViewHost(private val session: ClientProjectSession, private val scope: CoroutineScope) : LifetimedService() {
    /**
     * Holds only provider-backed panes, keyed by pane id. It stays empty until the deferred init
     * task has run, so lookups made earlier return null, do nothing or give REJECTED.
     */
    private val paneBindings = HashMap<String, BackendProjectViewPaneBinding>()

    init {
        val toolWindowManager = ToolWindowManager.getInstance(session.project)
        // Binding is deferred, so the service may already be terminated when the task runs. The
        // lifetime check skips binding in that case.
        toolWindowManager.invokeLater {
            if (serviceLifetime.isAlive) {
                val toolWindow = toolWindowManager.getToolWindow("Project")
                if (toolWindow == null)
                    logger<BackendProjectViewHost>().error("No project view tool window found for ${session.project}")
                else
                    bindWithModel(toolWindow)
            }
        }
    }

    private fun bindWithModel(toolWindow: ToolWindow) {
        val model = session.getProtocolModel().getProjectViewModel()
        val project = session.project
        val projectView = ProjectView.getInstance(project) as ProjectViewImpl
        val backendManager = BackendServerToolWindowManager.getInstance(project)

        // Forces the tool window to show while the service lifetime is alive and reverts the
        // forcing when that lifetime ends.
        serviceLifetime.bracketIfAlive({ backendManager.forceShowing(toolWindow, true) }, { backendManager.forceShowing(toolWindow, false) })

        for (provider in BackendProjectPaneProvider.EP_NAME.getExtensionList(project)) {
            if (!provider.isAvailable) continue
            // Drag and drop is enabled only when the provider implements
            // BackendProjectPaneDnDSupport and allows it for this session.
            val dndEnabled = provider is BackendProjectPaneDnDSupport && provider.isDndEnabled(session)
            val pane = provider.projectViewPane
            val paneModel =
                RdProjectViewAsyncPane(dndEnabled, pane.id, pane.title, pane.weight, pane.isDefaultPane(project), pane.icon.toModel(), provider.popupActionGroup)
            val paneBinding = BackendProjectViewPaneBinding(serviceLifetime, scope, session, provider, paneModel)
            // A second provider with the same pane id replaces the earlier binding in the map, but
            // both pane models stay in model.panes.
            paneBindings[pane.id] = paneBinding
            model.panes.add(paneModel)
        }

        val projectViewComponent = projectView.component
        for (paneId in projectView.paneIds) {
            // Skips ids already published through a provider, so such a pane is not sent twice.
            // Ids that resolve to no pane are also skipped.
            if (paneBindings.containsKey(paneId)) continue
            val pane = projectView.getProjectViewPaneById(paneId) ?: continue
            val paneCustomizer = BackendProjectBePaneCustomizer.EP_NAME.getExtensionList(project).find { it.isApplicable(pane) }
            // Uses the popup group of the first applicable customizer, or "ProjectViewPopupMenu"
            // when none applies.
            val popupActionGroup = paneCustomizer?.popupActionGroup ?: "ProjectViewPopupMenu"
            val paneModel = getPaneModel(pane, popupActionGroup, projectViewComponent)
            model.panes.add(paneModel)
        }

        model.contentModel.projectName.set(project.name)
        model.contentModel.moduleNames.addAll(ModuleManager.getInstance(project).modules.map { it.name })
        model.contentModel.contentRoots.addAll(ProjectRootManager.getInstance(project).contentRoots.mapNotNull { it.path })
        // The module root is the directory holding the module file. Modules without a file are
        // left out.
        model.contentModel.moduleRoots.addAll(ModuleManager.getInstance(project).modules.mapNotNull { it.moduleFile?.parent?.path })

        // Only the controlling session may switch the active pane. For other sessions, currentPane
        // changes are not applied.
        if (session.isController) {
            model.currentPane.adviseNotNull(serviceLifetime) {
                projectView.changeView(it)
            }
        }
    }

    /**
     * Creates a new component for the pane and wraps it in a backend control. Sub-ids, sub-id
     * changes and path expansion are wired to the pane for the service lifetime.
     */
    private fun getPaneModel(pane: AbstractProjectViewPane, popupActionGroup: String, projectViewComponent: JComponent?): RdProjectViewPaneBase {
        val component = pane.createComponent()
        val paneModel =
            RdProjectViewBePane(pane.id, pane.title, pane.weight, pane.isDefaultPane(session.project), pane.icon.toModel(), popupActionGroup)
        paneModel.subIds.set(pane.subIds.map { RdPaneSubId(it, pane.getPresentableSubIdName(it), pane.getPresentableSubIdIcon(it).toModel()) })
        paneModel.control.set(createComponentModel(pane, component, session, serviceLifetime))

        // The foster parent links the detached pane component to the project view component.
        // Without it the pane's popup menu is disabled.
        if (projectViewComponent != null) {
            UIUtil.setFosterParent(component, projectViewComponent)
        }
        else {
            logger<BackendProjectViewHost>().warn("Can not find projectView.component, popup menu for pane ${pane.id} will be disabled")
        }

        paneModel.setSubId.adviseNotNull(serviceLifetime, pane::setSubId)
        // With SynchronousScheduler the client's call runs expandByPath on the delivering thread
        // and returns its Boolean directly.
        paneModel.expandByPath.set(SynchronousScheduler) { expandByPath(pane.id, it) }

        return paneModel
    }

    /**
     * Refreshes and resolves the path through the VFS. It returns true once a selection is
     * requested; the result of select's callback is not awaited. Example: a path with no virtual
     * file logs a warning and returns false.
     */
    fun expandByPath(paneId: String, path: String) : Boolean {
        val file = VfsUtil.findFileByIoFile(File(path), true)
        if (file == null) {
            thisLogger().warn("Virtual file for $path is not found")
            return false
        }

        select(paneId, null, file, true)
        return true
    }

    /**
     * Returns the live values view of the map, so later additions show up in it.
     */
    fun getPaneBindings(): Collection<BackendProjectViewPaneBinding> = paneBindings.values

    fun getNodeById(paneId: String, id: Int?): AbstractTreeNode<*>? {
        val binding = paneBindings[paneId] ?: return null
        return binding.getNodeById(id)
    }

    /**
     * Waits for each provider binding in turn, one after another, and returns only after all are
     * ready.
     */
    suspend fun waitTreeModelReady(){
        for(paneBinding in paneBindings.values) {
            paneBinding.waitTreeModelReady()
        }
    }

    /**
     * Looks first for a provider binding, then for the IDE pane with that id. Unknown ids yield
     * ActionCallback.REJECTED.
     */
    fun select(paneId: String, element: PsiElement?, virtualFile: VirtualFile?, requestFocus: Boolean): ActionCallback {
        val paneBinding = paneBindings[paneId]
        if (paneBinding != null)
            return paneBinding.select(element, virtualFile, requestFocus)

        val pane = ProjectView.getInstance(session.project).getProjectViewPaneById(paneId)
        if (pane != null)
            return pane.selectWithCallback(element, virtualFile, requestFocus)

        return ActionCallback.REJECTED
    }

    /**
     * Works only for provider-backed panes and does nothing for other pane ids.
     */
    fun selectNode(paneId: String, visitor: TreeVisitor, requestFocus: Boolean) {
        val binding = paneBindings[paneId] ?: return
        binding.select(visitor, null, requestFocus)
    }

    companion object {
        /**
         * Fails with an error instead of returning null when the service is not registered for the
         * session.
         */
        fun getInstance(session: ClientProjectSession) =
            (session as ClientSession).getService(BackendProjectViewHost::class.java)
                                 ?: error("Can't find service for $session")

        /**
         * The first applicable extractor chooses the mode, and BE_CONTROL is the default. In
         * DIRECT_TRANSFER mode, a null direct-transfer result falls back to toBeModel.
         */
        fun createComponentModel(pane: AbstractProjectViewPane, component: JComponent, session: ClientProjectSession, lifetime: Lifetime): BeControl {
            val extractor = ProjectViewPaneModelExtractor.EP_NAME.findFirstSafe { it.isApplicable(pane.id, session) }
            val mode = extractor?.mode ?: ProjectViewPaneExtractorMode.BE_CONTROL

            val trackOptions = TrackOptions(session.appSession)
            return when (mode) {
                ProjectViewPaneExtractorMode.DIRECT_TRANSFER -> component.toDirectTransferModel(trackOptions, lifetime) ?: component.toBeModel(trackOptions, lifetime)
                ProjectViewPaneExtractorMode.BE_CONTROL -> component.toBeModel(trackOptions, lifetime)
            }
        }
    }
}
