/*
 * Forwards a by-path navigation request to navigateByPathSuspending, suspending until that call
 * completes.
 */
package com.jetbrains.rdserver.projectView

import com.jetbrains.codeWithMe.model.RdProjectViewNavigateByPath

suspend fun BackendProjectViewPaneBinding.navigateByPath(navigationRequest: RdProjectViewNavigateByPath) {
  navigateByPathSuspending(navigationRequest)
}
