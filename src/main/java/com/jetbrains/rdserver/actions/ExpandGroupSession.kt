/*
 * Expands an action group inside a suspending update session, then dumps the session's caches as
 * presentation and group-children models.
 */
package com.jetbrains.rdserver.actions

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.impl.SuspendingUpdateSession
import com.jetbrains.rd.ide.model.ActionIdAndPresentationModel
import com.jetbrains.rd.ide.model.GroupIdAndChildrenModel

internal suspend fun BackendAsyncActionHost.expandGroupSession(
    updateSession: SuspendingUpdateSession,
    group: ActionGroup,
): Triple<List<ActionIdAndPresentationModel>, List<GroupIdAndChildrenModel>, List<GroupIdAndChildrenModel>> {
    // Runs before the dump so that the caches already hold this group's expanded children.
    updateSession.expandedChildrenEx(group)

    // Takes session, converter and options from the host.
    return updateSession.dumpUpdateSessionCaches(
        session,
        converter,
        options,
        group,
    )
}
