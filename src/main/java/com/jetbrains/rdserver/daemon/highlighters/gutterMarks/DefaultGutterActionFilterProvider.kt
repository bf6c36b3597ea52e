/*
 * Accepts every action for every session and action id, returning OK without looking at its
 * arguments.
 */
package com.jetbrains.rdserver.daemon.highlighters.gutterMarks

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.actions.ActionFilterProvider
import com.jetbrains.rd.actions.ActionFilterResult

class DefaultGutterActionFilterProvider : ActionFilterProvider {
    override fun filterAction(
        session: ClientAppSession,
        actionId: String,
        action: AnAction
    ): ActionFilterResult  = ActionFilterResult.OK
}
