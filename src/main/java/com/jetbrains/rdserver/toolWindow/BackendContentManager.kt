/*
 * Supplies the content manager for a backend tool window. It wraps the panel from the base class
 * in a BackendContentUI and turns off focus handling. Selection and removal go to the base
 * implementation with both focus flags forced to false, and direct focus requests are refused.
 */
package com.jetbrains.rdserver.toolWindow

import com.intellij.openapi.util.ActionCallback
import com.intellij.ui.content.Content
import com.intellij.ui.content.impl.ContentManagerImpl
import javax.swing.JPanel

internal class BackendContentManager(val toolWindow: BackendToolWindow) : ContentManagerImpl(
    toolWindow.canCloseContents(),
    toolWindow.project, toolWindow.session, { contentManager, componentGetter ->
        val o = componentGetter.get() as JPanel
        /**
         * The UI swaps content components into the panel itself only when isLuxUsed is false;
         * otherwise it registers no selection listener.
         */
        val contentUI =
            BackendContentUI(o, contentManager as BackendContentManager, !(toolWindow.isLuxUsed))
        contentUI
    }
) {
    override fun setSelectedContent(
        content: Content,
        requestFocus: Boolean,
        forcedFocus: Boolean,
        implicit: Boolean
    ): ActionCallback {
        // The caller's requestFocus and forcedFocus are ignored, so selecting content never moves
        // focus here.
        val callback = super.setSelectedContent(content, false, false, implicit)
        return callback
    }

    override fun requestFocus(content: Content?, forced: Boolean): ActionCallback {
        // Focus requests always come back as a rejected callback, whatever content or forced flag
        // is passed.
        return ActionCallback.REJECTED
    }

    override fun removeContent(
        content: Content,
        dispose: Boolean,
        requestFocus: Boolean,
        forcedFocus: Boolean
    ): ActionCallback {
        // Only the dispose flag is passed through; focus is never requested after a removal.
        val callback = super.removeContent(content, dispose, false, false)
        return callback
    }
}
