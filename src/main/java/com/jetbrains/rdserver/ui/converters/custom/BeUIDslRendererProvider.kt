/*
 * Supplies list cell renderers that mirror rows as Be models while a remote client is current.
 * Under the local client it falls back to the default renderer.
 */
package com.jetbrains.rdserver.ui.converters.custom

import com.intellij.codeWithMe.ClientId
import com.intellij.ui.dsl.listCellRenderer.LcrRow
import com.intellij.ui.dsl.listCellRenderer.impl.DefaultUiDslRendererProvider
import javax.swing.ListCellRenderer

class BeUIDslRendererProvider : DefaultUiDslRendererProvider() {
    /**
     * True while the current ClientId is not the local one.
     */
    private fun isApplicable(): Boolean {
        return !ClientId.isCurrentlyUnderLocalId
    }

    override fun <T> getLcrRenderer(renderContent: (LcrRow<T>) -> Unit): ListCellRenderer<T> {
        return if (isApplicable()) {
            BeUIDslListRowRenderer<T>(renderContent)
        } else {
            super.getLcrRenderer(renderContent)
        }
    }
}
