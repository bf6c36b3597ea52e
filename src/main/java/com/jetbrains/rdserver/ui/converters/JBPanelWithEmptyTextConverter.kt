/*
 * Shows a JBPanelWithEmptyText on the client. On a remote dev host it uses the direct transfer
 * model, and falls back to an error model when that returns null. Otherwise it shows only the
 * panel's empty text.
 */
package com.jetbrains.rdserver.ui.converters

import com.intellij.icons.AllIcons
import com.intellij.idea.AppMode
import com.intellij.ui.components.JBPanelWithEmptyText
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeSizingType
import com.jetbrains.rd.ui.bedsl.dsl.horizontalGrid
import com.jetbrains.rd.ui.bedsl.dsl.label
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.SplitBackendBundle

class JBPanelWithEmptyTextConverter: RdConverter<JBPanelWithEmptyText> {
    override fun convert(component: JBPanelWithEmptyText, trackOptions: TrackOptions, lifetime: Lifetime): BeControl {
        return if (AppMode.isRemoteDevHost()) {
            // The error model's message comes from SplitBackendBundle, filled with the value the
            // callback receives.
            component.toDirectTransferModel(trackOptions, lifetime) ?: ComponentConverter.createErrorModel(component, lifetime, AllIcons.General.Error) {
                SplitBackendBundle.message("converters.convert.error", it)
            }
        } else {
            // A single Fill column holding a label. The empty text is read once, with no tracking
            // of later changes.
            horizontalGrid {
                column(BeSizingType.Fill) {
                    label(component.emptyText.text)
                }
            }
        }
    }
}
