/*
 * Suspending extension that returns the registration models the host's getChildren gives for an
 * update request.
 */
package com.jetbrains.rdserver.actions

import com.jetbrains.rd.ide.model.ActionRegistrationModel
import com.jetbrains.rd.ide.model.AsyncActionUpdateRequest

internal suspend fun BackendAsyncActionHost.fetchChildren(
    request: AsyncActionUpdateRequest
): List<ActionRegistrationModel> = getChildren(request)
