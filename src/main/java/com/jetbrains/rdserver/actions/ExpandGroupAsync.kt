/*
 * Makes group expansion a suspending extension on BackendAsyncActionHost by passing the request to
 * its expandGroup member.
 */
package com.jetbrains.rdserver.actions

import com.jetbrains.rd.ide.model.AsyncActionGroupExpandResponse
import com.jetbrains.rd.ide.model.AsyncActionUpdateRequest

internal suspend fun BackendAsyncActionHost.expandGroupAsync(
    request: AsyncActionUpdateRequest,
): AsyncActionGroupExpandResponse = expandGroup(request)
