/*
 * Builds a group whose children are its wrapped actions followed by the children of any wrapped
 * groups, with duplicates removed. The nested children are gathered through the event's update
 * session under one shared key, and that entry is dropped before returning.
 */
package com.jetbrains.rdserver.actions

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionWithDelegate
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.impl.SuspendingUpdateSessionInternal
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

class CompositeIdWrapperGroup(public val id: String, public val actions: List<AnAction>) : ActionGroup(), ActionWithDelegate<List<AnAction>> {
    
    public override fun getDelegate(): List<AnAction> = actions
    
    override fun getChildren(e: AnActionEvent?): Array<out AnAction> {
        // Needs a non-null event whose update session is a SuspendingUpdateSessionInternal;
        // otherwise this throws NullPointerException or ClassCastException.
        val session = e!!.updateSession as SuspendingUpdateSessionInternal
        // children of nested groups are loaded in parallel and shared across the update session
        val childrenFromDelegates = session.sharedDataSuspendSupplier(
            CompositeIdWrapperGroupKey,
            {
                coroutineScope {
                    actions
                        .filterIsInstance<ActionGroup>()
                        .map { group ->
                            async {
                                session.childrenEx(group)
                            }
                        }
                        .awaitAll()
                        .flatten()
                }
            }
        )

        // distinct keeps first occurrences, so wrapped actions lead: actions [A, G] with G's
        // children [B, A] give [A, G, B].
        val result = (actions + childrenFromDelegates).distinct().toTypedArray()
        // The key is the same constant for every instance, so the entry is cleared rather than
        // left behind for another group's call.
        session.dropCaches { it == CompositeIdWrapperGroupKey }
        return result
    }
}
