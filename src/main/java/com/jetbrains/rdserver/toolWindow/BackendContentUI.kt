/*
 * Gives the Swing view of a BackendContentManager: one panel that shows at most the selected
 * content's component, plus the data context for the tool window. With ownContent true, it listens
 * to the manager's selection events: a selection with operation add puts that content's component
 * in the panel, and one with remove empties the panel. Selection is single and never empty, any
 * change is allowed, and newly added content is not selected automatically. The manager comes from
 * the constructor, so setManager does nothing.
 */
package com.jetbrains.rdserver.toolWindow

import com.intellij.ide.actions.CloseAction
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataSink
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.actionSystem.UiDataProvider
import com.intellij.openapi.wm.impl.IdeFrameImpl
import com.intellij.openapi.wm.impl.content.ToolWindowContentUi
import com.intellij.ui.UIBundle
import com.intellij.ui.content.Content
import com.intellij.ui.content.ContentManager
import com.intellij.ui.content.ContentManagerEvent
import com.intellij.ui.content.ContentManagerListener
import com.intellij.ui.content.ContentUI
import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JPanel

internal class BackendContentUI(
    val panel: JPanel,
    val contentManager: BackendContentManager,
    ownContent: Boolean
) : ContentUI, UiDataProvider {
    override fun getComponent(): JComponent {
        return panel
    }

    /**
     * Left empty because the manager is already fixed by the constructor argument.
     */
    override fun setManager(manager: ContentManager) {
    }

    override fun isSingleSelection(): Boolean {
        return true
    }

    override fun isToSelectAddedContent(): Boolean {
        return false
    }

    override fun canBeEmptySelection(): Boolean {
        // Together with isSingleSelection, this means exactly one content is expected to be
        // selected at any time.
        return false
    }

    override fun canChangeSelectionTo(content: Content, implicit: Boolean): Boolean {
        return true
    }

    override fun getCloseActionName(): String {
        val s = UIBundle.message("tabbed.pane.close.tab.action.name")
        return s
    }

    override fun getCloseAllButThisActionName(): String {
        val s = UIBundle.message("tabbed.pane.close.all.tabs.but.this.action.name")
        return s
    }

    override fun getPreviousContentActionName(): String {
        val s = UIBundle.message("tabbed.pane.select.previous.tab")
        return s
    }

    override fun getNextContentActionName(): String {
        val s = UIBundle.message("tabbed.pane.select.next.tab")
        return s
    }

    /**
     * Publishes the tool window, its project, the active IDE frame's data, the help id and the
     * close target, so that actions invoked from the panel resolve against this tool window.
     */
    override fun uiDataSnapshot(sink: DataSink) {
        val window = contentManager.toolWindow
        sink[PlatformDataKeys.TOOL_WINDOW] = window
        sink[CommonDataKeys.PROJECT] = window.project
        DataSink.uiDataSnapshot(sink, IdeFrameImpl.getActiveFrame())
        sink[PlatformCoreDataKeys.HELP_ID] = window.helpId
        sink[CloseAction.CloseTarget.KEY] = ToolWindowContentUi.computeCloseTarget(window)
    }

    init {
        if (ownContent) {
            this.contentManager.addContentManagerListener(object : ContentManagerListener {
                override fun selectionChanged(event: ContentManagerEvent) {
                    // Events with any other operation are ignored, so the panel changes only on
                    // selection add or remove.
                    if (ContentManagerEvent.ContentOperation.add == event.operation) showContent(
                        event.content
                    )
                    else if (ContentManagerEvent.ContentOperation.remove == event.operation) hideContent()
                }
            })
        }
    }

    private fun hideContent() {
        // After children are removed, revalidate and repaint are needed so Swing lays out and
        // redraws the now empty panel.
        panel.removeAll()
        panel.revalidate()
        panel.repaint()
    }

    fun showContent(content: Content) {
        // Rebuilds only when the panel does not hold exactly this component. For example,
        // re-selecting shown content with one matching child skips the work, while two children or
        // one different child trigger removeAll and a fresh add.
        if (panel.componentCount != 1 || panel.getComponent(0) !== content.getComponent()) {
            panel.removeAll()
            // BorderLayout.CENTER lets the content component fill the panel.
            panel.add(content.getComponent(), BorderLayout.CENTER)

            panel.revalidate()
            panel.repaint()
        }
    }
}
