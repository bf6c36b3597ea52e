/*
 * Converts a split-component placeholder into a control that refers to it by place id, model uid
 * and project id. It first registers the placeholder's coroutine scope with the application-wide
 * scopes manager, so that code holding the id can await the component's disposal.
 */
package com.jetbrains.rdserver.ui.converters

import com.intellij.ui.split.SplitComponentPlaceholder
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeSplitComponentControl
import com.jetbrains.rd.platform.getRdProjectId
import com.jetbrains.rd.util.lifetime.Lifetime

class SplitComponentConverter : RdConverter<SplitComponentPlaceholder> {
    override fun convert(component: SplitComponentPlaceholder, trackOptions: TrackOptions, lifetime: Lifetime): BeControl {
        val splitComponentId = component.id
        SplitComponentScopesManager.getInstance().registerSplitComponent(component.scope, splitComponentId)

        return BeSplitComponentControl(splitComponentId.placeId, splitComponentId.modelUid, component.project.getRdProjectId())
    }
}
