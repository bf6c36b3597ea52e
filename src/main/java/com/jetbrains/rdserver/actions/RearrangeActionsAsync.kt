/*
 * Passes a rearrange request to the host's rearrangeActions and returns its result as a group
 * expand response.
 */
package com.jetbrains.rdserver.actions

import com.jetbrains.rd.ide.model.AsyncActionGroupExpandResponse
import com.jetbrains.rd.ide.model.AsyncActionRearrangeRequest

internal suspend fun BackendAsyncActionHost.rearrangeActionsAsync(
    request: AsyncActionRearrangeRequest,
): AsyncActionGroupExpandResponse = rearrangeActions(request)
