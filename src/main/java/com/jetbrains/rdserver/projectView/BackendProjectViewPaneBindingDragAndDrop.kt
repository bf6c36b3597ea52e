/*
 * Exposes drag-and-drop on BackendProjectViewPaneBinding as a suspend extension that forwards the
 * request to dragAndDropSuspending and returns its result.
 */
package com.jetbrains.rdserver.projectView

import com.jetbrains.codeWithMe.model.AbstractRdProjectViewDndAction
import com.jetbrains.codeWithMe.model.AbstractRdProjectViewDndResult

suspend fun BackendProjectViewPaneBinding.dragAndDrop(dndRequest: AbstractRdProjectViewDndAction): AbstractRdProjectViewDndResult {
  return dragAndDropSuspending(dndRequest)
}
