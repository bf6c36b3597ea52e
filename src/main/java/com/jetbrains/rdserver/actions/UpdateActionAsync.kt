/*
 * Suspending wrapper that returns the presentation model the host's updateAction builds for a
 * request.
 */
package com.jetbrains.rdserver.actions

import com.jetbrains.rd.ide.model.AsyncActionUpdateRequest
import com.jetbrains.rd.ide.model.PresentationModel

internal suspend fun BackendAsyncActionHost.updateActionAsync(
    request: AsyncActionUpdateRequest
): PresentationModel = updateAction(request)
