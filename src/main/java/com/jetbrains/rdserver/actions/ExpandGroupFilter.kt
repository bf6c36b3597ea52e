/*
 * Returns the host's actionFilter, bound to this host, as a predicate over AnAction.
 */
package com.jetbrains.rdserver.actions

import com.intellij.openapi.actionSystem.AnAction

internal fun BackendAsyncActionHost.expandGroupFilter(): (AnAction) -> Boolean = ::actionFilter
