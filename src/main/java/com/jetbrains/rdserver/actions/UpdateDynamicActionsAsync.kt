/*
 * Applies a dynamic action registration update through the DynamicActionsIdHolder service of the
 * host's session.
 */
package com.jetbrains.rdserver.actions

import com.intellij.openapi.components.ComponentManagerEx
import com.jetbrains.rd.actions.DynamicActionsIdHolder
import com.jetbrains.rd.ide.model.ActionRegistrationUpdate

internal suspend fun BackendAsyncActionHost.updateDynamicActionsAsync(
    update: ActionRegistrationUpdate
) {
    (session as ComponentManagerEx)
        .getServiceAsync(DynamicActionsIdHolder::class.java)
        .updateDynamicActions(update)
}
