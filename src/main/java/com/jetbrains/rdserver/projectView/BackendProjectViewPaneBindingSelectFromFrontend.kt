package com.jetbrains.rdserver.projectView

import com.jetbrains.codeWithMe.model.RdProjectViewSelectByFileId
import com.jetbrains.codeWithMe.model.RdProjectViewSelectByPath
import com.jetbrains.codeWithMe.model.RdProjectViewSelectFromFrontend

/**
 * A request of any other kind reaches selectFromFrontend with both file id and path null, keeping
 * only requestFocus.
 */
suspend fun BackendProjectViewPaneBinding.selectFromFrontend(request: RdProjectViewSelectFromFrontend) {
  // Only one of file id and path is set, depending on the request kind
  selectFromFrontend(
    (request as? RdProjectViewSelectByFileId)?.fileId, (request as? RdProjectViewSelectByPath)?.path,
    request.requestFocus
  )
}
