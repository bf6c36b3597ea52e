/*
 * Returns the host's actionFilter as a predicate, the same member expandGroupFilter uses.
 */
package com.jetbrains.rdserver.actions

import com.intellij.openapi.actionSystem.AnAction

internal fun BackendAsyncActionHost.rearrangeActionsFilter(): (AnAction) -> Boolean = ::actionFilter
